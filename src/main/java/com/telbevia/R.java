package com.telbevia;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bootsplash_background = 2131099682;

        private color() {
        }
    }

    public static final class drawable {
        public static int bootsplash_logo = 2131230842;
        public static int ic_epg_archive = 2131230951;
        public static int ic_epg_play = 2131230952;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231102;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231103;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231104;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231105;
        public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231106;
        public static int rn_edit_text_material = 2131231124;
        public static int src_assets_daktv = 2131231126;
        public static int src_assets_daktv_14kb = 2131231127;
        public static int src_assets_imgplaceholder = 2131231128;
        public static int tv_banner = 2131231133;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427399;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int react_native_dev_server_ip = 2131886391;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int BootTheme = 2131951909;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {
        }
    }
}
