// Stands in for ShareSDK's Facebook platform: its name.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
