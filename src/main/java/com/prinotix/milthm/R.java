package com.prinotix.milthm;

public final class R {
    private R() {}

    public static final class array {
        public static int rendering_options = 2130903040;

        private array() {}
    }

    public static final class id {
        public static int rendering_spinner = 2131296607;
        public static int vulkan_version_text = 2131296759;

        private id() {}
    }

    public static final class layout {
        public static int activity_custom_setting = 2131492892;

        private layout() {}
    }

    public static final class string {
        public static int VulkanVer = 2131755013;
        public static int app_name = 2131755048;
        public static int des = 2131755072;
        public static int force_enable_opengl_rendering = 2131755079;
        public static int milthm_settings = 2131755182;
        public static int settings = 2131755259;
        public static int settings_shortcut = 2131755260;

        private string() {}
    }

    public static final class style {
        public static int MilthmAppTheme = 2131820859;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 2131951616;

        private xml() {}
    }
}
