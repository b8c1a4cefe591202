package com.mc.Gury.MC.LDaVinte.wiliansandro;

/** Attribute sets of the app's widgets, in the order that the widgets read them. */
public final class LibraryResources {

    private LibraryResources() {
    }

    public static final class Styleable {
        /** Read by AspectRatioImageView: 0 match flags (1 width, 2 height, 3 both), 1 height ratio,
         * 2 ancestor id, 3 width ratio */
        public static final int[] AspectRatioImageView = {
                R.attr.matchDimension, R.attr.heightRatio, R.attr.ancestorId, R.attr.widthRatio
        };

        private Styleable() {
        }
    }
}
