/*
 * Shared constants: the start URL that MainActivity falls back to, and an identifier string.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "https://m.beibei.com";
    //为了标识使用
    public static final String ID = "hi189021";
}
