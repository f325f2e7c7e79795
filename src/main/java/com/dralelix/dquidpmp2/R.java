package com.dralelix.dquidpmp2;

public final class R {
    public static final class string {
        public static final int app_name = 2131624030;
        public static final int dq_pmp2_object_customcandata_property;
        public static final int dq_pmp2_object_customdata_in_property;
        public static final int dq_pmp2_object_customdata_out_property;
        public static final int dq_pmp2_object_language_property;
        public static final int dq_pmp2_object_read_property;
        public static final int dq_pmp2_object_write_property;

        static {
            dq_pmp2_object_customcandata_property = 2131624069;
            dq_pmp2_object_customdata_in_property = 2131624070;
            dq_pmp2_object_customdata_out_property = 2131624071;
            dq_pmp2_object_language_property = 2131624072;
            dq_pmp2_object_read_property = 2131624073;
            dq_pmp2_object_write_property = 2131624074;
        }
    }

    public static final class raw {
        public static final int configuration = 2131558404;
    }
}
