package com.taldenix.now;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f060022;

    public static int purple_200=0x7f060084;

    public static int purple_500=0x7f060085;

    public static int purple_700=0x7f060086;

    public static int teal_200=0x7f060093;

    public static int teal_700=0x7f060094;

    public static int white=0x7f060099;
  }

  public static final class drawable {
    private drawable() {}

    public static int contributor_melike=0x7f08006d;

    public static int contributor_ruzgar=0x7f08006e;

    public static int contributor_serra=0x7f08006f;

    public static int ic_launcher_background=0x7f080097;

    public static int ic_launcher_foreground=0x7f080098;

    public static int ic_lock=0x7f080099;

    public static int ic_notification_now=0x7f08009a;

    public static int ic_shield_lock=0x7f08009e;
  }

  public static final class font {
    private font() {}

    public static int google_sans=0x7f090000;

    public static int googlesansflex_120pt_black=0x7f090001;

    public static int googlesansflex_120pt_bold=0x7f090002;

    public static int googlesansflex_120pt_extrabold=0x7f090003;

    public static int googlesansflex_120pt_extralight=0x7f090004;

    public static int googlesansflex_120pt_light=0x7f090005;

    public static int googlesansflex_120pt_medium=0x7f090006;

    public static int googlesansflex_120pt_regular=0x7f090007;

    public static int googlesansflex_120pt_semibold=0x7f090008;

    public static int googlesansflex_120pt_thin=0x7f090009;

    public static int googlesansflex_24pt_black=0x7f09000a;

    public static int googlesansflex_24pt_bold=0x7f09000b;

    public static int googlesansflex_24pt_extrabold=0x7f09000c;

    public static int googlesansflex_24pt_extralight=0x7f09000d;

    public static int googlesansflex_24pt_light=0x7f09000e;

    public static int googlesansflex_24pt_medium=0x7f09000f;

    public static int googlesansflex_24pt_regular=0x7f090010;

    public static int googlesansflex_24pt_semibold=0x7f090011;

    public static int googlesansflex_24pt_thin=0x7f090012;

    public static int googlesansflex_36pt_black=0x7f090013;

    public static int googlesansflex_36pt_bold=0x7f090014;

    public static int googlesansflex_36pt_extrabold=0x7f090015;

    public static int googlesansflex_36pt_extralight=0x7f090016;

    public static int googlesansflex_36pt_light=0x7f090017;

    public static int googlesansflex_36pt_medium=0x7f090018;

    public static int googlesansflex_36pt_regular=0x7f090019;

    public static int googlesansflex_36pt_semibold=0x7f09001a;

    public static int googlesansflex_36pt_thin=0x7f09001b;

    public static int googlesansflex_72pt_black=0x7f09001c;

    public static int googlesansflex_72pt_bold=0x7f09001d;

    public static int googlesansflex_72pt_extrabold=0x7f09001e;

    public static int googlesansflex_72pt_extralight=0x7f09001f;

    public static int googlesansflex_72pt_light=0x7f090020;

    public static int googlesansflex_72pt_medium=0x7f090021;

    public static int googlesansflex_72pt_regular=0x7f090022;

    public static int googlesansflex_72pt_semibold=0x7f090023;

    public static int googlesansflex_72pt_thin=0x7f090024;

    public static int googlesansflex_9pt_black=0x7f090025;

    public static int googlesansflex_9pt_bold=0x7f090026;

    public static int googlesansflex_9pt_extrabold=0x7f090027;

    public static int googlesansflex_9pt_extralight=0x7f090028;

    public static int googlesansflex_9pt_light=0x7f090029;

    public static int googlesansflex_9pt_medium=0x7f09002a;

    public static int googlesansflex_9pt_regular=0x7f09002b;

    public static int googlesansflex_9pt_semibold=0x7f09002c;

    public static int googlesansflex_9pt_thin=0x7f09002d;
  }

  public static final class layout {
    private layout() {}

    public static int widget_loading=0x7f0d04b5;

    public static int widget_now=0x7f0d04b6;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_foreground=0x7f0e0001;

    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f10001e;

    public static int gcm_defaultSenderId=0x7f10004c;

    public static int google_api_key=0x7f100053;

    public static int google_app_id=0x7f100054;

    public static int google_crash_reporting_api_key=0x7f100055;

    public static int google_storage_bucket=0x7f100056;

    public static int project_id=0x7f100094;

    public static int widget_description=0x7f1000a3;
  }

  public static final class style {
    private style() {}

    public static int Theme_Now=0x7f11012f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f130000;

    public static int data_extraction_rules=0x7f130002;

    public static int file_paths=0x7f130003;

    public static int now_widget_info=0x7f130005;
  }
}
