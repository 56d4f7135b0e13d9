package me.wellelia.circleprogressbarlib;

public final class R {
    public static final class styleable {
        public static final int[] CircleProgressBar = new int[] {R.attr.cpbBackgroundColor, R.attr.cpbForegroundColor, R.attr.cpbMaxAngle, R.attr.cpbNeedAnim, R.attr.cpbNeedShowText, R.attr.cpbProgressTextColor, R.attr.cpbStartAngle, R.attr.cpbStrokeWidth, R.attr.cpbWholeBackgroundColor};
        public static final int[] LineProgressBar = new int[] {R.attr.lpbBackgroundColor, R.attr.lpbImageHeight, R.attr.lpbImageWidth, R.attr.lpbNeedAnim, R.attr.lpbNeedShowText, R.attr.lpbOrientation, R.attr.lpbProgressColor, R.attr.lpbProgressImage, R.attr.lpbProgressTextColor, R.attr.lpbSecondaryProgressImage};
         public static final int CircleProgressBar_cpbBackgroundColor = 0;
        public static final int CircleProgressBar_cpbForegroundColor = 1;
        public static final int CircleProgressBar_cpbMaxAngle = 2;
        public static final int CircleProgressBar_cpbNeedAnim = 3;
        public static final int CircleProgressBar_cpbNeedShowText = 4;
        public static final int CircleProgressBar_cpbProgressTextColor = 5;
        public static final int CircleProgressBar_cpbStartAngle = 6;
        public static final int CircleProgressBar_cpbStrokeWidth = 7;
        public static final int CircleProgressBar_cpbWholeBackgroundColor = 8;
         public static final int LineProgressBar_lpbBackgroundColor = 0;
        public static final int LineProgressBar_lpbImageHeight = 1;
        public static final int LineProgressBar_lpbImageWidth = 2;
        public static final int LineProgressBar_lpbNeedAnim = 3;
        public static final int LineProgressBar_lpbNeedShowText = 4;
        public static final int LineProgressBar_lpbOrientation = 5;
        public static final int LineProgressBar_lpbProgressColor = 6;
        public static final int LineProgressBar_lpbProgressImage = 7;
        public static final int LineProgressBar_lpbProgressTextColor = 8;
        public static final int LineProgressBar_lpbSecondaryProgressImage = 9;
    }
    public static final class string {
        public static final int app_name = 0x7f0e0379;
    }

    public static final class id {
        public static final int horizontal = 0x7f09003d;
        public static final int vertical = 0x7f0900f2;
    }

    public static final class attr {
        public static final int cpbBackgroundColor = 0x7f040004;
        public static final int cpbForegroundColor = 0x7f040005;
        public static final int cpbMaxAngle = 0x7f040006;
        public static final int cpbNeedAnim = 0x7f040007;
        public static final int cpbNeedShowText = 0x7f040008;
        public static final int cpbProgressTextColor = 0x7f040009;
        public static final int cpbStartAngle = 0x7f04000a;
        public static final int cpbStrokeWidth = 0x7f04000b;
        public static final int cpbWholeBackgroundColor = 0x7f04000c;
        public static final int lpbBackgroundColor = 0x7f040012;
        public static final int lpbImageHeight = 0x7f040013;
        public static final int lpbImageWidth = 0x7f040014;
        public static final int lpbNeedAnim = 0x7f040015;
        public static final int lpbNeedShowText = 0x7f040016;
        public static final int lpbOrientation = 0x7f040017;
        public static final int lpbProgressColor = 0x7f040018;
        public static final int lpbProgressImage = 0x7f040019;
        public static final int lpbProgressTextColor = 0x7f04001a;
        public static final int lpbSecondaryProgressImage = 0x7f04001b;
    }
}
