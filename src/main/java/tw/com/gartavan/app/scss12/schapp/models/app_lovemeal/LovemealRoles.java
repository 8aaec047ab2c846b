package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import app.core.Logger;

import data.PreferenceHelper;
import app.session.SessionManager;

import model.UserInfo;

import org.json.JSONObject;

/**
 * Role state is held in static fields, so it is shared by every caller until resolveRole() runs
 * again.
 */
public class LovemealRoles {

    private static   String logTag="LovemealUtils";
    /**
     * Empty means no role has been resolved yet, or the last resolveRole() call failed before
     * assigning one.
     */
    private static String role="";//空白=尚未判別出角色
    private static JSONObject mealPack ;
    private static  boolean schoolScope;
    private static  boolean ninthScope;
    private static  boolean firstScope;
    private static boolean bureauManage;

    /**
     * Resolves the user's role from the unit number, the user type and the "app-lovemeal" permission.
     *
     * Return true if the user matches one of the roles; False if not. */
    protected static   boolean resolveRole(){
        UserInfo userInfo = SessionManager.getInstance().getUserInfo();
        String schPermission = PreferenceHelper.getInstance().getString("app-lovemeal");
        String unit=userInfo.getUnitNo(); //所屬單位
        String userType=userInfo.getUserType();//sch, par, std
        // Each unit sets its own scopes: none is kept from the unit of an earlier role.
        firstScope = false;
        ninthScope = false;

        // Prefix checks run in order, so "01" wins over the others; any unit not matching a listed
        // prefix still gets schoolScope true.
        if (unit.startsWith("01")) {
            schoolScope =false;
            firstScope =true;
        }
        else if( unit.startsWith("20"))
            schoolScope =true;
        else if( unit.startsWith("09")) {
            schoolScope =true;
            ninthScope = true;
        }else{
            schoolScope = true;
        }

        // This is checked independently of the prefix, so a unit such as "019999" is both
        // firstScope and bureauManage.
        bureauManage  = unit.endsWith("9999");

        // Branch order matters: bureau users with permission "4" are matched first, and every
        // later branch requires a non-bureau unit.
        if( bureauManage &&  "4".equals(schPermission)){
            Logger.debug(logTag,"我是局端_管理權");
            role= "bureau_manage";
        }else if ( !bureauManage &&  "sch".equals(userType) && "4".equals(schPermission)) {
            Logger.debug(logTag,"我是校端管理權 (校長,主任等等");
            role = "sch_manage";
        }else if ( !bureauManage &&  "3".equals(schPermission) && SessionManager.getInstance().isHomeroomTeacher() ) {
            Logger.debug(logTag,"我是校端編輯權 (導師");
            role = "sch_edit";
        }else if ( !bureauManage &&  "par".equals(userType)) {
            Logger.debug(logTag,"我是家長");
            role = "par";
        }else if ( !bureauManage &&  "std".equals(userType)) {
            Logger.debug(logTag,"我是學生");
            role = "std";
        }else{
            Logger.debug(logTag,"都不是，掰掰");
            // On failure the role is cleared, so getRole() returns empty instead of a role from an
            // earlier successful call.
            role = "";
            return false;//error role判別
        }
        return true;
    }

    /**
     * Role set by resolveRole(): bureau_manage, sch_manage, sch_edit, par or std.
     * Empty until a role has been resolved. */
    protected static String getRole(){
        return role;
    }

    /**
     * 取目前存放的 meal pack，未設定時為 null */
    protected static JSONObject getMealPack(){
        if( mealPack ==null) {
            Logger.debug(logTag, "getMealPack null");
        }
        return mealPack;
    }


    /**
     * 存放 meal pack */
    protected static void setMealPack(JSONObject json){
        mealPack =json;
    }

    protected static boolean isBureauManage(){
        return bureauManage;
    }

    protected static boolean isFirstScope(){
        return firstScope;
    }

    protected static boolean isSchoolScope(){
        return schoolScope;
    }

    protected static boolean isNinthScope(){
        return ninthScope;
    }

}
