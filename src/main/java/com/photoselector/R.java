package com.photoselector;

public final class R {
  public static final class layout {
    public static final int activity_main=0x7f030021;
  }
  public static final class id {
    public static final int btn_ok=0x7f0e0005;
    public static final int id_clipImageLayout=0x7f0e0078;
  }
}
