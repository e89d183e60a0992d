package com.ixlevan.android;

public final class R {
    public static final class styleable {
        public static final int[] ClickableTextView = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006
        };
        public static final int[] ExpandableEditText = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f
        };
        public static final int[] FaxOutSelectSourceItem = {
            0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int[] GroupsItem = {
            0x7f010013
        };
        public static final int[] HeaderBar = {
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b
        };
        public static final int[] LockerStyle = {
            0x7f01001c
        };
        public static final int[] MainMenuButtonStyle = {
            0x7f01001d, 0x7f01001e
        };
        public static final int[] MenuListItem = {
            0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
            0x7f010023
        };
        public static final int[] MessagesBar = {
            0x7f010024, 0x7f010025
        };
        public static final int[] RefreshControlStyle = {
            0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029,
            0x7f01002a
        };
        public static final int[] RoundedCornerImageViewStyle = {
            0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e
        };
        public static final int[] SwipeBackLayout = {
            0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032,
            0x7f010033, 0x7f010034
        };
        public static final int[] TitleBar = {
            0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
            0x7f010039, 0x7f01003a
        };
        public static final int[] VariableTextView = {
            0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e
        };
        public static final int[] WordsButton = {
            0x7f01003f
        };
    }
}
