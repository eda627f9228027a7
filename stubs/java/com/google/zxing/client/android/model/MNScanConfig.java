package com.google.zxing.client.android.model;

import java.io.Serializable;

/**
 * Stand-in for MNScanner's scan settings, which no registry serves: what the builder is given,
 * carried to the scan screen as an intent extra, and the screen's open and exit animations.
 */
public class MNScanConfig implements Serializable {
    public enum LaserStyle { Grid }

    private String scanColor = "#FFFFFFFF";
    private LaserStyle laserStyle;
    private String scanHintText = "";
    private String bgColor = "#FF000000";
    private int gridScanLineColumn;
    private int gridScanLineHeight;
    private int scanFrameHeightOffsets;
    private boolean fullScreenScan;
    private boolean showResultPoint;
    private int[] resultPointSizes = new int[3];
    private String[] resultPointColors = new String[2];
    private String statusBarColor;
    private boolean statusBarDarkMode;
    private boolean supportMultiQRCode;

    public String getScanColor() { return scanColor; }
    public String getScanHintText() { return scanHintText; }
    public String getBgColor() { return bgColor; }
    public int getActivityOpenAnime() { return android.R.anim.fade_in; }
    public int getActivityExitAnime() { return android.R.anim.fade_out; }

    public static class Builder {
        private final MNScanConfig config = new MNScanConfig();

        public Builder setScanColor(String color) { config.scanColor = color; return this; }
        public Builder setLaserStyle(LaserStyle style) { config.laserStyle = style; return this; }
        public Builder setScanHintText(String text) { config.scanHintText = text; return this; }
        public Builder setBgColor(String color) { config.bgColor = color; return this; }
        public Builder setGridScanLineColumn(int column) { config.gridScanLineColumn = column; return this; }
        public Builder setGridScanLineHeight(int height) { config.gridScanLineHeight = height; return this; }
        public Builder setScanFrameHeightOffsets(int offsets) { config.scanFrameHeightOffsets = offsets; return this; }
        public Builder setFullScreenScan(boolean fullScreen) { config.fullScreenScan = fullScreen; return this; }
        public Builder isShowResultPoint(boolean show) { config.showResultPoint = show; return this; }

        public Builder setResultPointConfigs(int size, int strokeWidth, int strokeRadius, String strokeColor, String color) {
            config.resultPointSizes = new int[]{size, strokeWidth, strokeRadius};
            config.resultPointColors = new String[]{strokeColor, color};
            return this;
        }

        public Builder setStatusBarConfigs(String color, boolean darkMode) {
            config.statusBarColor = color;
            config.statusBarDarkMode = darkMode;
            return this;
        }

        public Builder setSupportMultiQRCode(boolean support) { config.supportMultiQRCode = support; return this; }

        public MNScanConfig builder() { return config; }
    }
}
