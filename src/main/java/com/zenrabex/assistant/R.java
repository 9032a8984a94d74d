package com.zenrabex.assistant;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int laiz_ink = 2131099704;
  }

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2131230818;

    public static int launch_blank = 2131230819;

    public static int launch_mark = 2131230820;

    public static int rn_edit_text_material = 2131230838;

    public static int src_assets_laizappicon = 2131230839;

    public static int src_assets_laizlogoreverse = 2131230840;

    public static int src_assets_laizotterhead = 2131230841;

    public static int src_assets_mascot_otterbody = 2131230842;

    public static int src_assets_mascot_ottercalm720 = 2131230843;

    public static int src_assets_mascot_ottercurious720 = 2131230844;

    public static int src_assets_mascot_otterfocus720 = 2131230845;

    public static int src_assets_mascot_otterhappy720 = 2131230846;

    public static int src_assets_mascot_otterpuzzled720 = 2131230847;

    public static int src_assets_mascot_ottersorry720 = 2131230848;

    public static int src_assets_splashbrushsprite = 2131230849;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361796;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689501;

    public static int react_native_dev_server_ip = 2131689579;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755015;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;
  }
}
