/*
 * Shared import and export constant: each match is one forbidden character, so replaceAll swaps
 * every such character on its own.
 */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

/**
 * 引入引出公共常量
 */
public final class HIESConstant {

    /**
     * 文件名中不允许出现的字符：Windows 保留字符、控制字符及空白
     */
    public static final Pattern SpecCharPattern = Pattern.compile("[\\\\/:*?\"<>|\\s\\p{Cntrl}]");

    private HIESConstant() {
    }
}
