package money.paybox.payboxsdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int pbsdk_web = 2131362821;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_web = 2131558437;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886191;
        public static int card_not_found = 2131886311;
        public static int card_not_found_json = 2131886312;
        public static int error_connection = 2131886551;
        public static int internet_error_description = 2131887606;
        public static int operation_failure = 2131887979;
        public static int operation_failure_json = 2131887980;
    }

    public static final class style {
        private style() {
        }

        public static int SDKWEB = 2131952028;
    }
}
