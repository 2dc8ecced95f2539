/*
 * An ImageView that sizes itself during measurement so its drawable keeps its own proportions
 * while filling the available width, the available height, or both. The constructor reads four
 * styled attributes once into final fields: a fit bitmask, an ancestor view id, and a width and a
 * height fraction. onMeasure takes the space left after padding and may shrink it to a fraction of
 * a chosen ancestor's size. It then passes EXACTLY specs, worked out from the drawable's intrinsic
 * size, to ImageView's own measure.
 */
package com.cyrevik.souratealmulk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their position in the styleable array: 0 is the fit mask, 1 the
        // ancestor id, 2 the width fraction and 3 the height fraction.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit flags: bit 1 scales to the width, bit 2 to the height
        final int fit = array.getInt(0, 0);
        // For example, fit 3 sets both flags and 1 sets only fitWidth. With 0, neither flag is set
        // and onMeasure keeps the default measurement.
        fitWidth = (fit & 1) == 1;
        fitHeight = (fit & 2) == 2;

        // The value -1 means no ancestor was given, and it turns off the ancestor lookup in
        // onMeasure.
        parentId = array.getResourceId(1, -1);

        // Both fractions default to 1.0. The ancestor limit is applied only when at least one of
        // them differs from 1.0.
        widthRatio = array.getFloat(2, 1.0f);
        heightRatio = array.getFloat(3, 1.0f);

        // The values now live in the final fields, so the TypedArray can be returned for reuse.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec),
                  heightMode = MeasureSpec.getMode(heightMeasureSpec),
                  initW = MeasureSpec.getSize(widthMeasureSpec),
                  initH = MeasureSpec.getSize(heightMeasureSpec),
                  extraWidth = getPaddingLeft() + getPaddingRight(),
                  extraHeight = getPaddingTop() + getPaddingBottom();
        // These are the content-box limits, meaning the offered size minus padding. Every scaled
        // size below is computed from them, and padding is added back afterwards.
        double maxWidth = initW - extraWidth,
               maxHeight = initH - extraHeight;

        ViewGroup.LayoutParams params;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // limit the available size to a fraction of the ancestor with the given id
            for (Object parent = getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
                // The walk stops at the first ancestor whose id matches, even if that ancestor has
                // no layout params.
                if (((View)parent).getId() == parentId) {
                    params = ((View)parent).getLayoutParams();
                    if (params != null) {
                        double parentMaxWidth, parentMaxHeight;
                        // A positive fixed layout size is used first. MATCH_PARENT or WRAP_CONTENT
                        // is not positive, so the ancestor's last measured size is used instead.
                        // For example, a width of 400, a fraction of 0.5 and padding of 20 give a
                        // limit of 180.
                        if ( params.width > 0 ) {
                            parentMaxWidth = params.width * widthRatio - extraWidth;
                        } else {
                            parentMaxWidth = ((View)parent).getMeasuredWidth() * widthRatio - extraWidth;
                        }
                        if ( params.height > 0 ) {
                            parentMaxHeight = params.height * heightRatio - extraHeight;
                        } else {
                            parentMaxHeight = ((View)parent).getMeasuredHeight() * heightRatio - extraHeight;
                        }
                        // The ancestor limit can only shrink the bound, never grow it. A limit of
                        // zero or less is ignored.
                        if ( parentMaxHeight > 0 && maxHeight > parentMaxHeight ) {
                            maxHeight = parentMaxHeight;
                        }
                        if ( parentMaxWidth > 0 && maxWidth > parentMaxWidth ) {
                            maxWidth = parentMaxWidth;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double dW = drawable.getIntrinsicWidth(),
                      dH = drawable.getIntrinsicHeight();
                if (dW > 0 && dH > 0) {
                    // The smaller of the two scale factors makes the drawable fit both ways. For
                    // example, a 200x100 drawable in a 300x300 space gives factors of 1.5 and 3.0.
                    // Using 1.5 yields 300x150, and padding is then added back.
                    double dR = Math.min(Math.abs(maxWidth / dW), Math.abs(maxHeight / dH));
                    // Adding 0.5 before truncating to int rounds non-negative sizes to the nearest
                    // pixel.
                    int scaledW = (int)((dW * dR) + 0.5),
                        scaledH = (int)((dH * dR) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledW + extraWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(scaledH + extraHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size, which reports -1, cannot be scaled, so
                    // normal measurement is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double dW = drawable.getIntrinsicWidth();
                if (dW > 0) {
                    // The height follows the width. For example, maxWidth 300 with a 200x100
                    // drawable gives 300*100/200 = 150. The width spec is passed on unchanged.
                    int scaledH = (int)((maxWidth * drawable.getIntrinsicHeight() / dW) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledH + extraHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double dH = drawable.getIntrinsicHeight();
                if (dH > 0) {
                    // The width follows the height. For example, maxHeight 300 with a 200x100
                    // drawable gives 200*300/100 = 600. The height spec is passed on unchanged.
                    int scaledW = (int)((drawable.getIntrinsicWidth() * maxHeight / dH) + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledW + extraWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // If no fit flag is set, the view behaves like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
