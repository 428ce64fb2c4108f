package me.crosswall.lib.coverflow;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Stand-in for the cover-flow library's builder: gives a ViewPager a page margin and a page
 * transformer that scales the side pages down and shifts them towards the centre page.
 */
public class CoverFlow {

    public static class Builder {
        private ViewPager viewPager;
        private float scale;
        private float pagerMargin;
        private float spaceSize;

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        /** How much smaller a page one position away from the centre is drawn (0.1 = 90 %). */
        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        /** How far (px) a page one position away is moved towards the centre. */
        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        public void build() {
            final float scale = this.scale;
            final float spaceSize = this.spaceSize;
            viewPager.setPageMargin((int) pagerMargin);
            viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    float offset = Math.min(1f, Math.abs(position));
                    page.setScaleX(1f - scale * offset);
                    page.setScaleY(1f - scale * offset);
                    page.setTranslationX(-Math.signum(position) * offset * spaceSize);
                }
            });
        }
    }
}
