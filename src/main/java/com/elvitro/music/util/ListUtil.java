package com.elvitro.music.util;

import java.util.List;

public class ListUtil {

    /**
     * 列表是否为空
     *
     * @param list List
     * @return true 空
     */
    public static boolean isEmpty(List list) {
        // A null list counts as empty, so callers need no separate null check.
        return list == null || list.size() == 0;
    }

}
