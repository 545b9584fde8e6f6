package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f030083;

    public static final int cardCornerRadius = 0x7f030084;

    public static final int cardElevation = 0x7f030085;

    public static final int cardMaxElevation = 0x7f030087;

    public static final int cardPreventCornerOverlap = 0x7f030088;

    public static final int cardUseCompatPadding = 0x7f030089;

    public static final int cardViewStyle = 0x7f03008a;

    public static final int contentPadding = 0x7f030111;

    public static final int contentPaddingBottom = 0x7f030112;

    public static final int contentPaddingLeft = 0x7f030114;

    public static final int contentPaddingRight = 0x7f030115;

    public static final int contentPaddingTop = 0x7f030117;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7f050038;

    public static final int cardview_light_background = 0x7f050039;

    public static final int cardview_shadow_end_color = 0x7f05003a;

    public static final int cardview_shadow_start_color = 0x7f05003b;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f060053;

    public static final int cardview_default_elevation = 0x7f060054;

    public static final int cardview_default_radius = 0x7f060055;

    private dimen() {}
  }

  public static final class style {
    public static final int CardView = 0x7f100111;

    public static final int Base_CardView = 0x7f100011;

    public static final int CardView_Dark = 0x7f100112;

    public static final int CardView_Light = 0x7f100113;

    private style() {}
  }

  public static final class styleable {
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth} attribute's value can
     * be found in the {@link #CardView} array.
     *
     * @attr name android:minWidth
     */
    public static final int CardView_android_minWidth = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight} attribute's value can
     * be found in the {@link #CardView} array.
     *
     * @attr name android:minHeight
     */
    public static final int CardView_android_minHeight = 1;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardBackgroundColor} attribute's value can be found in the {@link
     * #CardView} array.
     *
     * @attr name androidx.cardview:cardBackgroundColor
     */
    public static final int CardView_cardBackgroundColor = 2;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardCornerRadius
     */
    public static final int CardView_cardCornerRadius = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardElevation
     */
    public static final int CardView_cardElevation = 4;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardMaxElevation
     */
    public static final int CardView_cardMaxElevation = 5;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardPreventCornerOverlap} attribute's value can be found in the
     * {@link #CardView} array.
     *
     * @attr name androidx.cardview:cardPreventCornerOverlap
     */
    public static final int CardView_cardPreventCornerOverlap = 6;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#cardUseCompatPadding} attribute's value can be found in the {@link
     * #CardView} array.
     *
     * @attr name androidx.cardview:cardUseCompatPadding
     */
    public static final int CardView_cardUseCompatPadding = 7;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPadding
     */
    public static final int CardView_contentPadding = 8;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.cardview.R.attr#contentPaddingBottom} attribute's value can be found in the {@link
     * #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingBottom
     */
    public static final int CardView_contentPaddingBottom = 9;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingLeft
     */
    public static final int CardView_contentPaddingLeft = 10;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingRight
     */
    public static final int CardView_contentPaddingRight = 11;

    /**
     * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
     * attribute's value can be found in the {@link #CardView} array.
     *
     * @attr name androidx.cardview:contentPaddingTop
     */
    public static final int CardView_contentPaddingTop = 12;

    /** Attributes that can be used with a CardView. */
    public static final int[] CardView =
        new int[] {
          0x0101013f,
          0x01010140,
          0x7f030083,
          0x7f030084,
          0x7f030085,
          0x7f030087,
          0x7f030088,
          0x7f030089,
          0x7f030111,
          0x7f030112,
          0x7f030114,
          0x7f030115,
          0x7f030117
        };

    private styleable() {}
  }
}
