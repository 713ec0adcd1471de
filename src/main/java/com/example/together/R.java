package com.example.together;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040002;

    public static int white = 0x7f040031;
  }

  public static final class drawable {
    private drawable() {}

    public static int widget_bg_shape = 0x7f060032;
  }

  public static final class id {
    private id() {}

    public static int chronometer = 0x7f070087;

    public static int tv_days = 0x7f0700c0;

    public static int widget_root = 0x7f0700c6;
  }

  public static final class layout {
    private layout() {}

    public static int widget_elapsed_time = 0x7f0a0492;

    public static int widget_loading = 0x7f0a0493;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;

    public static int widget_duration_name = 0x7f0d0058;

    public static int widget_elapsed_time_name = 0x7f0d0059;
  }

  public static final class style {
    private style() {}

    public static int Theme_Together = 0x7f0e0028;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int duration_widget_info = 0x7f100002;

    public static int elapsed_time_widget_info = 0x7f100003;
  }
}
