/*
 * libint_fft: the native side of org.lordatec.gstrings.engine.fft.IntegerFFT. nativeFixFftR is
 * the in-place fixed-point transform of IntegerFFT.fix_fft on 16-bit arrays: bit-reversal of the
 * real part with bitRev, then log2(size) stages that read the halved Q15 sine table (cosine a
 * quarter period further on) and halve their results, so the output is the transform / size.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_org_lordatec_gstrings_engine_fft_IntegerFFT_nativeInitFFT(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_org_lordatec_gstrings_engine_fft_IntegerFFT_nativeFixFftR(JNIEnv *env, jobject thiz,
		jshortArray real, jshortArray imag, jshortArray sinTable, jshortArray bitRevTable,
		jshort size, jshort log2Size)
{
	jshort *fr = (*env)->GetShortArrayElements(env, real, NULL);
	jshort *fi = (*env)->GetShortArrayElements(env, imag, NULL);
	jshort *sin = (*env)->GetShortArrayElements(env, sinTable, NULL);
	jshort *bitRev = (*env)->GetShortArrayElements(env, bitRevTable, NULL);
	int n = size, quarter = n / 4, i, j, l, m, k;

	for (i = 1; i < n; i++) {
		j = bitRev[i];
		if (j > i) {
			jshort t = fr[i];
			fr[i] = fr[j];
			fr[j] = t;
		}
	}

	k = log2Size - 1;
	for (l = 1; l < n; l <<= 1) {
		for (m = 0; m < l; m++) {
			int index = m << k;
			int wr = sin[index + quarter];	/* cosine */
			int wi = sin[index];		/* sine */
			for (i = m; i < n; i += l << 1) {
				int tr = ((wr * fr[i + l]) >> 15) - ((wi * fi[i + l]) >> 15);
				int ti = ((wr * fi[i + l]) >> 15) + ((wi * fr[i + l]) >> 15);
				int qr = fr[i] >> 1;
				int qi = fi[i] >> 1;
				fr[i + l] = (jshort) (qr - tr);
				fi[i + l] = (jshort) (qi - ti);
				fr[i] = (jshort) (qr + tr);
				fi[i] = (jshort) (qi + ti);
			}
		}
		k--;
	}

	(*env)->ReleaseShortArrayElements(env, bitRevTable, bitRev, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, sinTable, sin, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, imag, fi, 0);
	(*env)->ReleaseShortArrayElements(env, real, fr, 0);
}
