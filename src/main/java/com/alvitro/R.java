package com.alvitro;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099688;
    public static int sun_yellow = 2131100753;

    private color() {}
  }

  public static final class id {
    public static int camera_preview = 2131361942;
    public static int flashView = 2131362139;
    public static int focus_indicator_view = 2131362143;
    public static int surfaceview = 2131363153;

    private id() {}
  }

  public static final class layout {
    public static int view_cccamera = 2131558734;

    private layout() {}
  }

  public static final class raw {
    public static int roboto_bold = 2131886089;
    public static int icon_clone_64 = 2131886081;
    public static int icon_text_64 = 2131886082;
    public static int icon_trash_64 = 2131886083;

    private raw() {}
  }

  public static final class string {
    public static int ok = 2131952454;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;

    private style() {}
  }
}
