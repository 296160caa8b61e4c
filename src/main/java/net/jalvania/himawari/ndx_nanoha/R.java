package net.jalvania.himawari.ndx_nanoha;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_automode_off=0x7f020000;
        public static final int btn_automode_off_pressed=0x7f020001;
        public static final int btn_automode_on=0x7f020002;
        public static final int btn_automode_on_pressed=0x7f020003;
        public static final int btn_msgrecent=0x7f020004;
        public static final int btn_msgrecent_pressed=0x7f020005;
        public static final int icon_nanoha=0x7f020006;
    }
    public static final class id {
        public static final int CenterLayout=0x7f06000a;
        public static final int ConsoleText=0x7f060006;
        public static final int GameDirText=0x7f060002;
        public static final int GameIconImage=0x7f060000;
        public static final int GameTitleText=0x7f060001;
        public static final int MainImage=0x7f06000b;
        public static final int MainLayout=0x7f060009;
        public static final int MessageImage=0x7f06000d;
        public static final int MethodsList=0x7f060008;
        public static final int OptionsText=0x7f060007;
        public static final int ProgressImage=0x7f06000c;
        public static final int linearLayout1=0x7f060005;
        public static final int listView1=0x7f060003;
        public static final int scrollView1=0x7f060004;
    }
    public static final class layout {
        public static final int row_gamelist=0x7f030000;
        public static final int t00_debugmenu=0x7f030001;
        public static final int t01_searchgameinfo=0x7f030002;
        public static final int t04_methodscheck=0x7f030003;
        public static final int t06_displaymetrics=0x7f030004;
        public static final int t08_imagelayout=0x7f030005;
    }
    public static final class string {
        public static final int app_activity_T00_DebugMenu=0x7f040031;
        public static final int app_activity_T01_SearchGameinfo=0x7f040032;
        public static final int app_activity_T02_GameSelector=0x7f040033;
        public static final int app_activity_T03_TitleScreen=0x7f040034;
        public static final int app_activity_T04_MethodsCheck=0x7f040035;
        public static final int app_activity_T05_CgmodePlayer=0x7f040036;
        public static final int app_activity_T06_DisplayMetrics=0x7f040037;
        public static final int app_activity_T07_ScenarioPlayer=0x7f040038;
        public static final int app_activity_T08_ImageLayout=0x7f040039;
        public static final int app_activity_T09_SensorManager=0x7f04003a;
        public static final int app_dialogButton_back=0x7f040028;
        public static final int app_dialogButton_cancel=0x7f040025;
        public static final int app_dialogButton_no=0x7f040027;
        public static final int app_dialogButton_ok=0x7f040024;
        public static final int app_dialogButton_quit=0x7f04002b;
        public static final int app_dialogButton_retry=0x7f040029;
        public static final int app_dialogButton_stop=0x7f04002a;
        public static final int app_dialogButton_yes=0x7f040026;
        public static final int app_dialogItem_backToGameSelector=0x7f040010;
        public static final int app_dialogItem_backToTitle=0x7f04000f;
        public static final int app_dialogItem_continueGame=0x7f04000d;
        public static final int app_dialogItem_continueGameSelect=0x7f04000e;
        public static final int app_dialogItem_fixedLandscape=0x7f040018;
        public static final int app_dialogItem_fixedPortrait=0x7f040017;
        public static final int app_dialogItem_gameResearch=0x7f040012;
        public static final int app_dialogItem_quitApplication=0x7f040011;
        public static final int app_dialogItem_selectOrientation=0x7f040015;
        public static final int app_dialogItem_showMessageRecent=0x7f040013;
        public static final int app_dialogItem_showScriptSource=0x7f040014;
        public static final int app_dialogItem_useAndroidSetting=0x7f040016;
        public static final int app_dialogMessage_activityRefreshError=0x7f040021;
        public static final int app_dialogMessage_gameBootError=0x7f040020;
        public static final int app_dialogMessage_gameSearching=0x7f04001a;
        public static final int app_dialogMessage_gameStarting=0x7f04001b;
        public static final int app_dialogMessage_inquireBackToAppTop=0x7f04001d;
        public static final int app_dialogMessage_inquireBackToTitle=0x7f04001c;
        public static final int app_dialogMessage_inquireQuitApp=0x7f04001e;
        public static final int app_dialogMessage_pleaseWait=0x7f040019;
        public static final int app_dialogMessage_scriptReadError=0x7f040023;
        public static final int app_dialogMessage_sdcardReadError=0x7f040022;
        public static final int app_dialogMessage_unknownError=0x7f04001f;
        public static final int app_dialogTitle_bootError=0x7f04000b;
        public static final int app_dialogTitle_inquire=0x7f040004;
        public static final int app_dialogTitle_messageRecent=0x7f040007;
        public static final int app_dialogTitle_optionsMenu=0x7f040006;
        public static final int app_dialogTitle_orientation=0x7f040009;
        public static final int app_dialogTitle_readError=0x7f04000c;
        public static final int app_dialogTitle_scriptSource=0x7f040008;
        public static final int app_dialogTitle_select=0x7f040005;
        public static final int app_dialogTitle_systemError=0x7f04000a;
        public static final int app_intentExtra_changeActivity=0x7f04003f;
        public static final int app_intentExtra_forceFinish=0x7f040040;
        public static final int app_intentRequest_debugContent=0x7f04003c;
        public static final int app_intentRequest_debugMenu=0x7f04003b;
        public static final int app_intentRequest_gameContent=0x7f04003e;
        public static final int app_intentRequest_gameMenu=0x7f04003d;
        public static final int app_name=0x7f040000;
        public static final int app_string_New=0x7f040002;
        public static final int app_string_Resume=0x7f040003;
        public static final int app_warning_through=0x7f040001;
        public static final int app_toastMessage_appForceQuitted=0x7f04002c;
        public static final int app_toastMessage_discordResumeVer=0x7f040030;
        public static final int app_toastMessage_firstImage=0x7f04002e;
        public static final int app_toastMessage_lastImage=0x7f04002f;
        public static final int app_toastMessage_noScenarioResume=0x7f04002d;
        public static final int t02_state_dialogKey=0x7f040045;
        public static final int t02_state_gameMapsStringList=0x7f040046;
        public static final int t03_intentExtra_openStyle=0x7f040049;
        public static final int t03_intentExtra_startTarget=0x7f04004a;
        public static final int t03_preferencesVersion=0x7f04004b;
        public static final int t03_state_dialogKey=0x7f040047;
        public static final int t03_state_flagCreateTarget=0x7f040048;
        public static final int t03_titleSaveBgmLooping=0x7f04004e;
        public static final int t03_titleSaveBgmName=0x7f04004d;
        public static final int t03_titleSaveBgmPosition=0x7f040050;
        public static final int t03_titleSaveBgmVolCtrl=0x7f04004f;
        public static final int t03_titleSaveImageName=0x7f040051;
        public static final int t03_titleSaveTarget=0x7f04004c;
        public static final int t05_cgmodeContentBgmPosition=0x7f040057;
        public static final int t05_cgmodeContentImageId=0x7f040058;
        public static final int t05_cgmodeScriptContent=0x7f040056;
        public static final int t05_intentExtra_openStyle=0x7f040053;
        public static final int t05_intentExtra_scriptContent=0x7f040054;
        public static final int t05_preferencesVersion=0x7f040055;
        public static final int t05_state_dialogKey=0x7f040052;
        public static final int t07_intentExtra_openStyle=0x7f04005d;
        public static final int t07_intentExtra_scriptContent=0x7f04005e;
        public static final int t07_preferencesVersion=0x7f04005f;
        public static final int t07_scenarioSaveBgmLooping=0x7f040062;
        public static final int t07_scenarioSaveBgmName=0x7f040061;
        public static final int t07_scenarioSaveBgmPosition=0x7f040064;
        public static final int t07_scenarioSaveBgmVolCtrl=0x7f040063;
        public static final int t07_scenarioSaveImageName=0x7f040065;
        public static final int t07_scenarioSaveLbBtnImgKey=0x7f040069;
        public static final int t07_scenarioSaveLbBtnPrsImgKey=0x7f04006a;
        public static final int t07_scenarioSaveLbBtnScrContent=0x7f04006c;
        public static final int t07_scenarioSaveLbBtnScrType=0x7f04006b;
        public static final int t07_scenarioSaveMessage=0x7f040066;
        public static final int t07_scenarioSavePauseIndex=0x7f040071;
        public static final int t07_scenarioSaveRbBtnImgKey=0x7f04006d;
        public static final int t07_scenarioSaveRbBtnPrsImgKey=0x7f04006e;
        public static final int t07_scenarioSaveRbBtnScrContent=0x7f040070;
        public static final int t07_scenarioSaveRbBtnScrType=0x7f04006f;
        public static final int t07_scenarioSaveVoiceName=0x7f040067;
        public static final int t07_scenarioSaveVoiceVolCtrl=0x7f040068;
        public static final int t07_scenarioScriptContent=0x7f040060;
        public static final int t07_state_autoModeEnabled=0x7f04005c;
        public static final int t07_state_dialogKey=0x7f040059;
        public static final int t07_state_dialogPosition=0x7f04005a;
        public static final int t07_state_msgRecentString=0x7f04005b;
        public static final int usr_eventBgmCurrentVolume=0x7f040042;
        public static final int usr_eventSaveFlagsString=0x7f040044;
        public static final int usr_eventVoiceCurrentVolume=0x7f040043;
        public static final int usr_preferencesVersion=0x7f040041;
    }
    public static final class style {
        public static final int HgeImageButton=0x7f050000;
    }
}
