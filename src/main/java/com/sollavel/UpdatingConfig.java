/*
 * Holds the name of the update settings file in a public static field that is not final, so any
 * code can reassign it.
 */
package com.sollavel;

/**
 *更新配置相关
 */
public class UpdatingConfig {



    public static String fileNmae ="UpdatingSetting.config";

}
