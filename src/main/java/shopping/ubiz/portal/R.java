package shopping.ubiz.portal;

public final class R {
    public static final class drawable {
        public static final int logo = 2130771968;
    }

    public static final class raw {
        public static final int intro = 2130837504;
    }
}
