package org.lordatec.gstrings.tyd;

public final class R {
    public static final class attr {
        public static final int UPDATE_FPS=0x7f010000;
    }
    public static final class drawable {
        public static final int anchor=0x7f020000;
        public static final int anchor_on=0x7f020001;
        public static final int anchor_on_apricot=0x7f020002;
        public static final int anchor_on_red=0x7f020003;
        public static final int anchor_red=0x7f020004;
        public static final int arrow_left=0x7f020005;
        public static final int arrow_right=0x7f020006;
        public static final int divider_horizontal_dark=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int progressbar_mic_intensity=0x7f020009;
    }
    public static final class id {
        public static final int UADRootContainer=0x7f080025;
        public static final int UADText=0x7f080027;
        public static final int UADTextAreaScroller=0x7f080026;
        public static final int analyzeAuto=0x7f080012;
        public static final int analyzeTarget=0x7f080011;
        public static final int arrowLeft=0x7f08000b;
        public static final int arrowRight=0x7f08000d;
        public static final int buttonContainer=0x7f08000f;
        public static final int gadget=0x7f08000e;
        public static final int galleryContainer=0x7f08000a;
        public static final int micButtonContainer=0x7f080005;
        public static final int micCancel=0x7f080008;
        public static final int micOk=0x7f080007;
        public static final int micPBar=0x7f080003;
        public static final int micRootContainer=0x7f080000;
        public static final int micSeparator_00=0x7f080001;
        public static final int micSeparator_01=0x7f080004;
        public static final int micTest=0x7f080006;
        public static final int orchestraTuneRootContainer=0x7f080013;
        public static final int otButtonContainer=0x7f08001e;
        public static final int otButtonRecord=0x7f080016;
        public static final int otCancel=0x7f080020;
        public static final int otLess=0x7f080018;
        public static final int otListOfNotes=0x7f080015;
        public static final int otLotLess=0x7f080017;
        public static final int otLotMore=0x7f08001a;
        public static final int otMore=0x7f080019;
        public static final int otOk=0x7f08001f;
        public static final int otScroller=0x7f080014;
        public static final int otTextCentDistance=0x7f08001d;
        public static final int otTextCustomFreq=0x7f08001c;
        public static final int otTextDefaultFreq=0x7f08001b;
        public static final int playTarget=0x7f080010;
        public static final int rootContainer=0x7f080009;
        public static final int splashPBar=0x7f080024;
        public static final int splashRootContainer=0x7f080021;
        public static final int splashSeparator_01=0x7f080023;
        public static final int splashText=0x7f080022;
        public static final int textAreaScroller=0x7f080002;
        public static final int toneGallery=0x7f08000c;
    }
    public static final class layout {
        public static final int calibratemic=0x7f030000;
        public static final int main=0x7f030001;
        public static final int orchestratune=0x7f030002;
        public static final int preferences=0x7f030003;
        public static final int splash=0x7f030004;
        public static final int upgrade=0x7f030005;
    }
    public static final class string {
        public static final int UADText=0x7f060054;
        public static final int app_name=0x7f060006;
        public static final int bAnalyzeAuto=0x7f060004;
        public static final int bAnalyzeAutoStop=0x7f060005;
        public static final int bAnalyzeTone=0x7f060002;
        public static final int bAnalyzeToneStop=0x7f060003;
        public static final int bPlayTone=0x7f060000;
        public static final int bPlayToneStop=0x7f060001;
        public static final int infoText=0x7f060052;
        public static final int micBtnCancel=0x7f06003e;
        public static final int micBtnOk=0x7f06003d;
        public static final int micBtnTest=0x7f06003b;
        public static final int micBtnTestStop=0x7f06003c;
        public static final int micText=0x7f06003f;
        public static final int otBtnRecord=0x7f06004e;
        public static final int otBtnRecordStop=0x7f06004f;
        public static final int otCentDistance=0x7f06004d;
        public static final int otCustomFreq=0x7f06004c;
        public static final int otDefaultFreq=0x7f06004b;
        public static final int otLabelCentDistance=0x7f06004a;
        public static final int otLabelCustomFreq=0x7f060049;
        public static final int otLabelDefaultFreq=0x7f060048;
        public static final int otLabelLess=0x7f060045;
        public static final int otLabelLotLess=0x7f060044;
        public static final int otLabelLotMore=0x7f060047;
        public static final int otLabelMore=0x7f060046;
        public static final int otLabelNote=0x7f060040;
        public static final int otLabelNoteDlg=0x7f060041;
        public static final int otLabelRecordButton=0x7f060042;
        public static final int otLabelSlider=0x7f060043;
        public static final int prefAdvanced=0x7f060015;
        public static final int prefBasic=0x7f06000c;
        public static final int prefCalibrateMic_summary=0x7f060014;
        public static final int prefCalibrateMic_title=0x7f060013;
        public static final int prefDefaults=0x7f060007;
        public static final int prefDefaultsDlgMsg=0x7f06000b;
        public static final int prefDefaultsDlgNegative=0x7f060027;
        public static final int prefDefaultsDlgPositive=0x7f060026;
        public static final int prefDefaults_key=0x7f060008;
        public static final int prefDefaults_summary=0x7f06000a;
        public static final int prefDefaults_title=0x7f060009;
        public static final int prefDisplay137_key=0x7f060035;
        public static final int prefDisplay137_summary=0x7f060037;
        public static final int prefDisplay137_title=0x7f060036;
        public static final int prefFFTRounding_key=0x7f060023;
        public static final int prefFFTRounding_summary=0x7f060025;
        public static final int prefFFTRounding_title=0x7f060024;
        public static final int prefGUI=0x7f060034;
        public static final int prefHPSFactor_key=0x7f06001d;
        public static final int prefHPSFactor_summary=0x7f06001f;
        public static final int prefHPSFactor_title=0x7f06001e;
        public static final int prefNonLinearScale_key=0x7f060031;
        public static final int prefNonLinearScale_summary=0x7f060033;
        public static final int prefNonLinearScale_title=0x7f060032;
        public static final int prefOTReferenceFreq_key=0x7f060019;
        public static final int prefOTReferenceNote_key=0x7f060018;
        public static final int prefOctave_key=0x7f060010;
        public static final int prefOctave_summary=0x7f060012;
        public static final int prefOctave_title=0x7f060011;
        public static final int prefOptimizeFor_key=0x7f06000d;
        public static final int prefOptimizeFor_summary=0x7f06000f;
        public static final int prefOptimizeFor_title=0x7f06000e;
        public static final int prefOrchestraTune_summary=0x7f060017;
        public static final int prefOrchestraTune_title=0x7f060016;
        public static final int prefScaleRange_key=0x7f06002d;
        public static final int prefScaleRange_summary=0x7f060030;
        public static final int prefScaleRange_title=0x7f06002e;
        public static final int prefScaleRange_title_dlg=0x7f06002f;
        public static final int prefTYD=0x7f060028;
        public static final int prefTYD_key=0x7f060029;
        public static final int prefTYD_summary=0x7f06002c;
        public static final int prefTYD_title=0x7f06002a;
        public static final int prefTYD_title_dlg=0x7f06002b;
        public static final int prefToneNames_key=0x7f060038;
        public static final int prefToneNames_summary=0x7f06003a;
        public static final int prefToneNames_title=0x7f060039;
        public static final int prefUseHPS_key=0x7f06001a;
        public static final int prefUseHPS_summary=0x7f06001c;
        public static final int prefUseHPS_title=0x7f06001b;
        public static final int prefWindowFunction_key=0x7f060020;
        public static final int prefWindowFunction_summary=0x7f060022;
        public static final int prefWindowFunction_title=0x7f060021;
        public static final int sampleRate=0x7f060051;
        public static final int sampleWindowSizeKey=0x7f060050;
        public static final int splashText=0x7f060053;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f070000;
    }
    public static final class styleable {
        public static final int[] Gadget={
            0x7f010000
        };
        public static final int Gadget_UPDATE_FPS=0;
    }
    public static final class array {
        public static final int HPSFactor=0x7f040006;
        public static final int HPSFactorValues=0x7f040007;
        public static final int OTNoteList=0x7f040008;
        public static final int OTNoteListValues=0x7f040009;
        public static final int Octave=0x7f040004;
        public static final int OctaveValues=0x7f040005;
        public static final int OptimizeFor=0x7f040002;
        public static final int OptimizeForValues=0x7f040003;
        public static final int ScaleRange=0x7f04000c;
        public static final int ScaleRangeValues=0x7f04000d;
        public static final int ToneNames=0x7f04000e;
        public static final int ToneNamesValues=0x7f04000f;
        public static final int UseNdkFor=0x7f04000a;
        public static final int UseNdkForValues=0x7f04000b;
        public static final int WindowFunction=0x7f040000;
        public static final int WindowFunctionValues=0x7f040001;
    }
    public static final class color {
        public static final int SKIN_APRICOT_GadgetViewBG=0x7f050014;
        public static final int SKIN_APRICOT_GadgetViewFG=0x7f050013;
        public static final int SKIN_APRICOT_GadgetViewFGShadow=0x7f050015;
        public static final int SKIN_APRICOT_GadgetViewIntesityOff=0x7f050016;
        public static final int SKIN_APRICOT_ToneGalleryBG=0x7f050012;
        public static final int SKIN_APRICOT_ToneGalleryFGSelected=0x7f050011;
        public static final int SKIN_BLUEPASTEL_GadgetViewBG=0x7f05000a;
        public static final int SKIN_BLUEPASTEL_ToneGalleryBG=0x7f050009;
        public static final int SKIN_BLUE_GadgetViewBG=0x7f05001f;
        public static final int SKIN_BLUE_ToneGalleryBG=0x7f05001e;
        public static final int SKIN_DEFAULT_ButtonContainerBG=0x7f050008;
        public static final int SKIN_DEFAULT_GadgetViewBG=0x7f050006;
        public static final int SKIN_DEFAULT_GadgetViewFG=0x7f050004;
        public static final int SKIN_DEFAULT_GadgetViewFGShadow=0x7f050005;
        public static final int SKIN_DEFAULT_GadgetViewIntesityOff=0x7f050007;
        public static final int SKIN_DEFAULT_ToneGalleryBG=0x7f050003;
        public static final int SKIN_DEFAULT_ToneGalleryFG=0x7f050000;
        public static final int SKIN_DEFAULT_ToneGalleryFGSelected=0x7f050001;
        public static final int SKIN_DEFAULT_ToneGalleryFGSelectedAndTuned=0x7f050002;
        public static final int SKIN_GREENPASTEL_ButtonContainerBG=0x7f050010;
        public static final int SKIN_GREENPASTEL_GadgetViewBG=0x7f05000e;
        public static final int SKIN_GREENPASTEL_GadgetViewFG=0x7f05000d;
        public static final int SKIN_GREENPASTEL_GadgetViewIntesityOff=0x7f05000f;
        public static final int SKIN_GREENPASTEL_ToneGalleryBG=0x7f05000c;
        public static final int SKIN_GREENPASTEL_ToneGalleryFG=0x7f05000b;
        public static final int SKIN_REDTINT_GadgetViewBG=0x7f050022;
        public static final int SKIN_REDTINT_GadgetViewFGShadow=0x7f050021;
        public static final int SKIN_REDTINT_ToneGalleryBG=0x7f050020;
        public static final int SKIN_RED_ButtonContainerBG=0x7f05001c;
        public static final int SKIN_RED_GadgetViewBG=0x7f05001b;
        public static final int SKIN_RED_GadgetViewFG=0x7f050019;
        public static final int SKIN_RED_GadgetViewFGShadow=0x7f05001a;
        public static final int SKIN_RED_GadgetViewIntesityOff=0x7f05001d;
        public static final int SKIN_RED_ToneGalleryBG=0x7f050018;
        public static final int SKIN_RED_ToneGalleryFGSelected=0x7f050017;
    }
}
