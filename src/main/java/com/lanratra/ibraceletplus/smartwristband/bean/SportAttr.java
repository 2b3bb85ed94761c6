/*
 * Static lookup tables for the sport-mode screens: arrays of string and image resource ids that
 * are read by a shared index, a short list of mode codes, a default list of data flags, and a
 * switch that picks a color resource for a mode number. Arrays that belong together have the same
 * length: iaUiText and iaUiIcon have 17 entries each, iaMainText and iaMainIcon 22 each, and
 * iaOtherText and iaOtherWhite 12 each. A caller reads the label and the picture for one position
 * from the matching pair. Every member is static, so there is no per-instance state.
 */
package com.lanratra.ibraceletplus.smartwristband.bean;

import com.lanratra.ibraceletplus.smartwristband.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SportAttr
{
    /**
     * These flag values are what alDef holds; they are boxed Integer objects so they can go
     * straight into an ArrayList<Integer>.
     */
    public final static Integer SPORT_FLAG_STEP = 1;
    public final static Integer SPORT_FLAG_DISTANCE = 2;
    public final static Integer SPORT_FLAG_CALORIE = 3;

    /**
     * Four icons, in the same order as the first four entries of iaOtherText and iaOtherWhite and
     * the four codes in iaOtherMode.
     */
    public final static int iaOtherIcon[] = 
    {
        R.mipmap.btn_otpbj_nor,      //跳绳
        R.mipmap.bt_otpaobj_nor,     //跑步机
        R.mipmap.btn_otjump_nor,     //开合跳
        R.mipmap.btn_otywqz_nor      //仰卧起坐
    };

    /**
     * The first four labels line up with iaOtherIcon, and all twelve line up index for index with
     * iaOtherWhite, so any reordering here must be repeated there.
     */
    public final static int iaOtherText[] =
    {
        R.string.sport_mode_jumping_rope,      
        R.string.sport_mode_treadmill,
        R.string.sport_mode_jumping_jack,  //开合跳    
        R.string.sport_mode_sit_up,        //仰卧起坐

        R.string.sport_mode_basketball, 
        R.string.sport_mode_pingpong, 
        R.string.sport_mode_tennis, 
        R.string.sport_mode_football, 
        R.string.sport_mode_swimming,
        R.string.sport_mode_yoga,
        R.string.sport_mode_bike,
        R.string.sport_mode_dance,
    };

    public final static int iaOtherWhite[] = 
    {
        R.mipmap.img_otpbj,      //跳绳
        R.mipmap.img_otpaobj,    //跑步机
        R.mipmap.img_otjump,      //开合跳
        R.mipmap.img_otywqz,      //仰卧起坐

        R.mipmap.img_otbasketball, //篮球
        R.mipmap.img_otpp,        //ping-pong
        R.mipmap.img_otwq,        //网球
        R.mipmap.img_otzq,        //足球
        R.mipmap.img_otswim,      //游泳
        R.mipmap.img_otyj,        //瑜伽
        R.mipmap.img_otdgdc,       //动感单车
        R.mipmap.img_ottw         //舞蹈
    };

    /**
     * One code for each entry of iaOtherIcon, in the same order; the values are not sorted, so
     * look them up by index, not by searching for a value.
     */
    public final static int iaOtherMode[] =
    {
        1,
        4,
        2,
        3,
    };


    /**
     * Index i here names the picture at index i of iaUiIcon, so both 17-entry arrays must be
     * edited together.
     */
    public final static int iaUiText[] = 
    {
        R.string.sport_mode_running,
        R.string.sport_mode_hike,
        R.string.sport_mode_climb,
        R.string.sport_mode_bicycle,
        R.string.sport_mode_jumping_rope,      
        R.string.sport_mode_jumping_jack,  //开合跳    
        R.string.sport_mode_sit_up,        //仰卧起坐
        R.string.sport_mode_treadmill,
        R.string.sport_mode_dance,
        R.string.sport_mode_yoga,
        R.string.sport_mode_bike,
        R.string.sport_mode_swimming,
        R.string.sport_mode_pingpong,
        R.string.device_sport_mode_badminton,
        R.string.sport_mode_football, 
        R.string.sport_mode_tennis, 
        R.string.sport_mode_basketball, 
    };

    /**
     * Index 13, the badminton label, and index 15, tennis, use the same image resource.
     */
    public final static int iaUiIcon[] = 
    {
        R.mipmap.ico_gpsrun_list,                     //跑步
        R.mipmap.ico_gpswalk_list,                    //徒步
        R.mipmap.ico_gpsps_list,                      //登山
        R.mipmap.ico_gpszxc_list,                      //自行车
        
        R.mipmap.ico_otpbj_list_,              //跳绳
        R.mipmap.ico_otjump_list,              //开合跳
        R.mipmap.ico_otywqz_list,              //仰卧起坐
        R.mipmap.ico_otpaobj_nor,              //跑步机
        R.mipmap.ico_ottw_list,               //舞蹈

        R.mipmap.ico_otyj_list,                      //瑜伽
        R.mipmap.ico_otdgdc_list,                     //动感单车
        R.mipmap.ico_otswim_list,                    //游泳
        R.mipmap.ico_otpp_list,                           //乒乓球
        
        R.mipmap.ico_otwq_list,                        //羽毛球
        R.mipmap.ico_otzq_nor,                          //足球
        R.mipmap.ico_otwq_list,
        R.mipmap.ico_otbasketball_list                  //篮球
   
    };

    /**
     * Default flag set of step and distance. Copying the Arrays.asList result into a new ArrayList
     * makes the list resizable. Because the field is public, static and not final, every user
     * shares this one list and can change it.
     */
    public static ArrayList<Integer> alDef = new ArrayList<Integer>(Arrays.asList(new Integer[]{SPORT_FLAG_STEP,SPORT_FLAG_DISTANCE}));

    /**
     * Maps a mode number to a color resource id by sorting modes into five groups. Any number not
     * listed, such as 7, 9, 11, a negative value or 22 and above, falls through to light_black.
     * Example: getMainColor(18) matches the second group and returns device_sport_bycicle_color.
     */
    public static int getMainColor(int mode)
    {
        int iRet = 0;
        switch(mode)
        {
            case 0:
            case 1:
            case 15:
            case 21:
                iRet = R.color.device_sport_running_color;
                break;

            case 2:
            case 18:
            case 19:
                iRet = R.color.device_sport_bycicle_color;
                break;

            case 3:
            case 8:
            case 12:
            case 16:
                iRet = R.color.device_sport_pingpong_color;
                break;

            case 4:
            case 13:
            case 17:
            case 20:
                iRet = R.color.device_sport_badminton_color;
                break;

            case 5:
            case 6:
            case 10:
            case 14:
                iRet = R.color.device_sport_swimming_color;
                break;

            default:
                iRet = R.color.light_black;
                break;
        }

        return iRet;
    }


    /**
     * Matched index for index with iaMainIcon; unlike the other tables, these two arrays are not
     * final, so their references can be replaced at run time.
     */
    public static int iaMainText[] = 
    {
        R.string.sport_mode_walk,
        R.string.sport_mode_running,
        R.string.sport_mode_bicycle,
        R.string.sport_mode_dance,
        R.string.sport_mode_basketball,
        R.string.sport_mode_football,
        R.string.sport_mode_yoga,
        R.string.sport_mode_kongfu,
        R.string.sport_mode_climb,
        R.string.sport_mode_golf,
        R.string.sport_mode_swimming,
        R.string.sport_mode_climb_stairs,
        R.string.dup_main_chart_sleep,
        R.string.sport_mode_jumping_rope,      
        R.string.sport_mode_jumping_jack,  //开合跳    
        R.string.sport_mode_sit_up,        //仰卧起坐
        R.string.sport_mode_pingpong, 
        R.string.device_sport_mode_badminton, 
        R.string.sport_mode_treadmill,
        R.string.sport_mode_bike,
        R.string.sport_mode_tennis, 
        R.string.sport_mode_hike,
    };

    /**
     * Some images repeat, for example at indices 17 and 20, so an image alone does not identify a
     * mode.
     */
    public static int iaMainIcon[] = 
    {
        R.mipmap.ico_rwalk_list,             //步行
        R.mipmap.ico_rrun_list,              //跑步
        R.mipmap.ico_rzxc_lis,               //自行车
        R.mipmap.ico_rtw_list,               //舞蹈
        R.mipmap.ico_rtbasketball_list,      //篮球
        R.mipmap.btn_rzq_list,               //足球
        R.mipmap.ico_ryj_list,               //瑜伽
        R.mipmap.ico_otyj_list,              //功夫    
        R.mipmap.ico_rps_list,               //登山
        R.mipmap.ico_gpsps_list,             //高尔夫
        R.mipmap.ico_rswim_list,             //游泳
        R.mipmap.ico_gpsrun_list,            //爬楼梯
        R.mipmap.ico_share_sleep,            //睡眠
        R.mipmap.ico_rtsj_list,              //跳绳
        R.mipmap.ico_rjump_list,             //开合跳
        R.mipmap.ico_rywqz_list,             //仰卧起坐
        R.mipmap.ico_rpp_list,               //乒乓球
        R.mipmap.ico_rymq_list,              //羽毛球
        R.mipmap.bt_rpaobj_list,             //跑步机
        R.mipmap.ico_rdgdc_list,             //单车
        R.mipmap.ico_rymq_list,              //网球
        R.mipmap.ico_rwalk_list,             //徒步
    };


}
