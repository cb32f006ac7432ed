package com.welrobex;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f060000;
    }
    public static final class dimen {
        /** 内容内边距*/
        public static final int padding_large=0x7f040000;
        public static final int padding_medium=0x7f040001;
        public static final int padding_small=0x7f040002;
        /*****************************************************下载时候的通知*************************************************** ****/
        /** 图标宽度*/
        public static final int notification_icon2_width=0x7f040003;
        /** 图标和文字之间的距离*/
        public static final int notification_icon_margin2=0x7f040005;
        public static final int notification_icon_margin=0x7f040004;
        /***************************************************通知的图片************************************************************/
        /** 图片宽度*/
        public static final int notification_icon_width=0x7f040006;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int close=0x7f020001;
        public static final int delete_n=0x7f020002;
        public static final int delete_p=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int stop=0x7f020006;
    }
    public static final class id {
        /** 下载进度窗体*/
		public static final int progress_view=0x7f080000;
        /** 进度条*/
        public static final int progress_bar=0x7f080001;
		/** 进度提示*/
        public static final int progress_prompt=0x7f080002;
        public static final int notification_progressbar=0x7f080003;
        public static final int cancel=0x7f080004;
        /* 信息标题*/
		public static final int title=0x7f080005;
        /** 提示消息*/
        public static final int message=0x7f080006;
        public static final int progressBar=0x7f080007;
        /** 下载进度状态*/
        public static final int progress_state=0x7f080008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main2=0x7f030001;
        /** 通知（包含图片）*/
        public static final int notification_progressbar=0x7f030002;
        /** 通知（不包含图片）*/
        public static final int notification_view=0x7f030003;
        /** 下载进度*/
        public static final int overlay=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int loading=0x7f07000d;
        public static final int unzip_fail=0x7f070019;
        public static final int iknow=0x7f070009;
        public static final int start_prompt=0x7f070016;
        public static final int remove_sdcard=0x7f070013;
        public static final int no_file=0x7f07000e;
        public static final int has_installed=0x7f070008;
        public static final int restart_system=0x7f070014;
        public static final int create_folder_failed=0x7f070002;
        public static final int reboot=0x7f070012;
        public static final int get_info_failed=0x7f070006;
        public static final int download=0x7f070003;
        public static final int is_downloading=0x7f07000c;
        public static final int download_cancel=0x7f070004;
        public static final int download_fail=0x7f070005;
        public static final int waiting=0x7f07001b;
        public static final int install_prompt=0x7f07000a;
        public static final int cancel_download=0x7f070001;
        public static final int no_network=0x7f07000f;
        public static final int overlay=0x7f070011;
        public static final int geturl=0x7f070007;
        public static final int no_space=0x7f070010;
        public static final int title_activity_main=0x7f070017;
        public static final int unzipping=0x7f07001a;
        public static final int install_prompt_L_New=0x7f07000b;
        public static final int unfound_title=0x7f070018;
        public static final int start_downloading=0x7f070015;
    }
    public static final class style {
        /** Application theme.*/
        public static final int AppTheme=0x7f050000;
        public static final int activity_transparent=0x7f050001;
    }
}
