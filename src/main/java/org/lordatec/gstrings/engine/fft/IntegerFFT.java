/*
 * Computes an in-place fixed-point radix-2 FFT of 4096 or 8192 points on two int arrays holding
 * the real and imaginary parts. The constructor checks the size, builds the shared static sine and
 * bit-reversal tables, keeps its own references to them, and asks the native library to initialise
 * if it loaded. fix_fft and fix_fft_round first permute the real array by bit-reversed index, then
 * run log2(n) butterfly stages that each halve their outputs, so the result comes out scaled by
 * 1/n. The two differ only in how each twiddle product is shifted back: fix_fft truncates, while
 * fix_fft_round rounds on the last dropped bit.
 */
package org.lordatec.gstrings.engine.fft;

// Fixed-point radix-2 FFT working on int arrays, with an optional native implementation.

public final class IntegerFFT {

	static {
		// Any failure to load the library sets this flag, and the constructor then never calls
		// nativeInitFFT.
		isNativeLibraryLoadException = false;
		try {
			System.loadLibrary("int_fft");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{
			isNativeLibraryLoadException=true;
		}
	}	
		
	public native boolean nativeInitFFT();
    public native void nativeFixFftR(short[] real, short[] imag, short[] sin, short[] bitRev, short size, short log2Size);

    public static final short SIZE4096 = 4096;
	public static final short SIZE8192 = 8192;
    public static final short[] supported_window_sizes = {SIZE4096, SIZE8192};
    public static boolean isNativeSupportEnabled = false;
    public static boolean isNativeLibraryLoadException;

    // sine table (Q15, halved) and bit reversal table
	public static short[] sin, bitRev;
    /**
     * mLog2Size is the stage count: 12 for 4096 and 13 for 8192.
     */
    public short mSize, mLog2Size;
    // the tables of this instance's size; a later instance of another size replaces the static ones
    public short[] mSin, mBitRev;

    public IntegerFFT(short window_size){
        boolean isSupported = false;
        for(short i : supported_window_sizes) {
            if (window_size == i)
                isSupported = true;
        }
        if(!isSupported){
            throw new RuntimeException("CANNOT CREATE requested FFT object, window size not supported");
        }
        this.mSize = window_size;
        // Set before the tables are built; both FFT methods start their shift k at mLog2Size - 1.
        this.mLog2Size = getLog2(mSize);
        precomputeBitRev(window_size);
        precomputeSin(window_size);
        mSin = sin;
        mBitRev = bitRev;
        try {
            if (isNativeLibraryLoadException == false) {
                // nativeInitFFT is reached only after a successful load, and its result is stored
                // in a static that every instance shares.
                isNativeSupportEnabled = nativeInitFFT();
            }
        }
        catch(Exception e)
        {
            isNativeSupportEnabled = false;
        }
    }

	/**
	 * Counts trailing zero bits, so it gives log2 only for a power of two; 4096 gives 12. The
	 * constructor only passes supported sizes, so the argument is never zero.
	 */
	private short getLog2(short what) {
		short log2 = 0;
		while( (what & 0x1) == 0 ) {
			log2 += 1;
			what >>= 1;
		}
		return log2;
	}

	public static void precomputeSin(short window_size) {
		
		double arg,alpha;
		// Holds 3N/4 entries: 3072 for 4096. The largest index either FFT reads is the sine index
		// n/2 - 1 plus the quarter offset n/4, which is 3n/4 - 1.
		final int size = (int) (0.75*window_size);
		int i;
		
		// three quarters of a period, so the cosine can be read a quarter further on
		if(sin == null || sin.length != size) {
			sin = new short[size];
			for(i=0;i<size;i++) {
				arg = 2.0 * Math.PI * i;
				alpha = arg / window_size;
				sin[i] = (short) Math.round( Short.MAX_VALUE * Math.sin(alpha));
				// With the twiddle at half amplitude, (w*x)>>15 gives half the rotated value,
				// which matches the halving of the other butterfly input.
				sin[i] >>= 1; // halve the amplitude
			}
		}
	}
	
	public static void precomputeBitRev(short window_size) {	 
		int i, ir, l, n;		
		n = window_size;

		if ( bitRev == null || bitRev.length != window_size ) {
	        bitRev = new short[n];
	        
	    	// ir holds the bit-reversed value of i - 1; each pass adds one to it in reversed bit
	    	// order. Trace for n=8: the passes give 4, 2, 6, 1, 5, 3, 7, and entry 0 stays 0.
	    	ir = 0;
	        for(i = 1; i<n; i++) {
	            l = n;	            
	            do {
	            	l >>= 1;
	            } while( (ir + l) >= n );// find the highest bit that can be added without carry
	            
	            // Binary minus binds tighter than &, so this is (l-1) & ir: it clears the higher
	            // bits that carried over, then sets bit l.
	            ir =  ( l-1 & ir ) + l;
                bitRev[i] = (short) ir;
	        }
	    }		
	}

    public void fix_fft(int fr[], int fi[])
    {
        int 		  m,n,l,i,j,k,_1,_2,index;
        int 		  wr,wi;         		// twiddle factor (cosine, sine)
        int 		  qr,qi;
        int 		  tr,ti;
        short[] rFFT_locSin = mSin, rFFT_locBitRev = mBitRev;
        int FFT_sinBitSpace;
        int rFFT_tablesz = mSize;
        // Indexing the sine table n/4 entries further on gives cos, because sin(a + pi/2) =
        // cos(a).
        FFT_sinBitSpace = rFFT_tablesz / 4; // cosine offset: a quarter period
        int c_temp,d_temp;

        if(fr.length != rFFT_tablesz || fi.length != rFFT_tablesz)
        {
            throw new RuntimeException("Input array size does not match the expected value.");
        }

        n = rFFT_tablesz;

        // bit reversal reordering of the real part
        for(i=1;i<n;i++)
        {
            j = rFFT_locBitRev[i];
            // Swapping only when j > i exchanges each pair once; a second swap would undo the
            // first.
            if(j > i)
            {
                tr = fr[i];
                fr[i] = fr[j];
                fr[j] = tr;
            }
        }

        // k is the twiddle stride exponent. At the first stage (l=1), m is 0 and the angle is 0;
        // at the last stage (l=n/2), k is 0 and every table index is used.
        k = mLog2Size - 1;
        for(l=1;l<n;l=l<<1)        // stages
        {
            m=0;
            for(j=0;j<l;j=j+1)
            {
                // The angle is 2*pi*m/(2l), expressed as an index into an n-point table:
                // m*(n/(2l)) = m << k.
                index = m << k;
                wr = rFFT_locSin[index + FFT_sinBitSpace]; // cosine
                wi = rFFT_locSin[index]; // sine
                for(i=m;i<n;i=i+(l<<1))
                {
                    _1 = i;
                    _2 = i+l;
					// This multiplies by cos + i*sin with a positive angle. The products stay
					// within int as long as the inputs are 16-bit values.
					c_temp = wr*fr[_2];
					c_temp >>= 15;
					d_temp = wi*fi[_2];
					d_temp >>= 15;
					tr = c_temp - d_temp;
					c_temp = wr*fi[_2];
					c_temp >>= 15;					
					d_temp = wi*fr[_2];
					d_temp >>= 15;
					ti = c_temp + d_temp;
                    qr = fr[_1];
                    qi = fi[_1];
                    // Halving both butterfly inputs at every stage keeps the values bounded, at
                    // the cost of an overall 1/n scale.
                    qr >>= 1; // scale
                    qi >>= 1;
                    fr[_2] = qr - tr;                 // butterfly
                    fi[_2] = qi - ti;
                    fr[_1] = qr + tr;
                    fi[_1] = qi + ti;
                }
                m=m+1;
            }
            k=k-1;
        }
    }// endof fix_fft;
	
	public void fix_fft_round(int fr[], int fi[])
	{
		int 		  m,n,l,i,j,k,_1,_2,index;
		int 		  wr,wi;         		// twiddle factor (cosine, sine)
		int 		  qr,qi;
		int 		  tr,ti;
		short[] rFFT_locSin = mSin, rFFT_locBitRev = mBitRev;
		int FFT_sinBitSpace;
		int rFFT_tablesz = mSize;
		FFT_sinBitSpace = rFFT_tablesz / 4; // cosine offset: a quarter period
        int c_temp,d_temp,x_temp;

        if(fr.length != rFFT_tablesz || fi.length != rFFT_tablesz)
        {
            throw new RuntimeException("Input array size does not match the expected value.");
        }

		n = rFFT_tablesz;

		// bit reversal reordering of the real part
		for(i=1;i<n;i++) 
		{
			j = rFFT_locBitRev[i];
			if(j > i)
			{
				tr = fr[i];         
				fr[i] = fr[j];
				fr[j] = tr;
			}
		}
					
		k = mLog2Size - 1;
		for(l=1;l<n;l=l<<1)        // stages
		{
			m=0;
			for(j=0;j<l;j=j+1)
			{				
				index = m << k; 

				wr = rFFT_locSin[index + FFT_sinBitSpace]; // cosine
				wi = rFFT_locSin[index]; // sine
				for(i=m;i<n;i=i+(l<<1))
				{
					_1 = i;
					_2 = i+l;

					c_temp = wr*fr[_2];
					c_temp >>= 14;
					// The shift by 14 leaves the highest dropped bit in bit 0. Adding it back
					// after the final shift rounds half up. Example: 24576 truncates to 0 through
					// >>15 but rounds to 1 here.
					x_temp = c_temp & 0x1;
					c_temp >>= 1;					// shift right
					c_temp += x_temp;				//rounding lost bit
					
					d_temp = wi*fi[_2];
					d_temp >>= 14;
					x_temp = d_temp & 0x1;
					d_temp >>= 1;
					d_temp += x_temp;				//rounding lost bit
					
					tr = c_temp - d_temp;

					// ti = (wr*fi) + (wi*fr)
					c_temp = wr*fi[_2];
					c_temp >>= 14;
					x_temp = c_temp & 0x1;
					c_temp >>= 1;
					c_temp += x_temp;
                                                
					d_temp = wi*fr[_2];
					d_temp >>= 14;
					x_temp = d_temp & 0x1;
					d_temp  >>= 1;
					d_temp += x_temp;

					ti = c_temp + d_temp;

					// compute new FFT values
					qr = fr[_1];
					qi = fi[_1]; 
					
					qr >>= 1; // scale
					qi >>= 1;
					 	
					
					fr[_2] = qr - tr;                 // butterfly
					fi[_2] = qi - ti;
					fr[_1] = qr + tr;
					fi[_1] = qi + ti;
				}
				m=m+1;
			}
			k=k-1;
		}
	}// endof fix_fft_round;
}
