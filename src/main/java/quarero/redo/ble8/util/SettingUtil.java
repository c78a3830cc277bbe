/*
 * Reads and writes user settings, each under its own key in one private SharedPreferences file
 * named lefu, which every call opens again. Each setter writes one value and commits it at once,
 * so a getter called afterwards sees it. Each getter returns a fixed default when its key was
 * never written. getAge does not read a stored number; it works out a whole-year age from the
 * stored birth-date string.
 */
package quarero.redo.ble8.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingUtil {
    /**
     * Held for the life of this object and used only to open the preferences file.
     */
    private Context context;
    public SettingUtil(Context context){
        this.context=context;
    }
    public void setNumber(int number){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("number",number);
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here and in the other setters.
        editor.commit();
    }
    public int getNumber(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        // Returns 1 until setNumber has been called.
        return sp.getInt("number",1);
    }
    public void setSex(int sex){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("sex",sex);
        editor.commit();
    }
    public int getSex(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        // Returns 0 until setSex has been called.
        return sp.getInt("sex",0);
    }
    public void setUnit(int unit){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("unit",unit);
        editor.commit();
    }
    /**
     * The unit code, 1 to 3, as setUnit stores it.
     */
    public int getUnit(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        return sp.getInt("unit",1);
    }
    /**
     * getAge parses this text as yyyy-MM-dd, so any other format makes getAge return 0.
     */
    public void setAge(String age){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("age",age);
        editor.commit();
    }
    /**
     * Age in whole years from the stored birth date to today, one less while this year's birthday
     * is still to come. If the stored text does not match yyyy-MM-dd, the parse fails and 0 is
     * returned.
     */
    public int getAge(){
        String date=getAgeString();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        int age=0;
        try {
            Date data=sdf.parse(date);
            Date dateNow=new Date();
            // getYear counts from 1900 on both dates, so the offset cancels. Take a birth year 34
            // years back, a birthday in month 6 and today in month 3: the difference is 34, and
            // the check below lowers it to 33.
            age=dateNow.getYear()-data.getYear();
            // The day of the month is compared only within the same month. On the birthday itself
            // neither test holds, so the age is not lowered.
            if(dateNow.getMonth()<data.getMonth()||dateNow.getMonth()==data.getMonth()&&dateNow.getDate()<data.getDate()){
                age--;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }
    public String getAgeString(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        // This default stands in until setAge is called, so getAge still yields a plausible age.
        return sp.getString("age","1990-01-01");
    }
    public void setHeight(int height){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("height",height);
        editor.commit();
    }
    public int getHeight(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        // Returns 175 until setHeight has been called.
        return sp.getInt("height",175);
    }
    public void setLevel(int level){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("level",level);
        editor.commit();
    }
    public int getLevel(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        return sp.getInt("level",0);
    }
    public void setType(int type){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("type",type);
        editor.commit();
    }
    public int getType(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        return sp.getInt("type",1);
    }
    public void setAuto(boolean auto){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("auto",auto);
        editor.commit();
    }
    public boolean getAuto(){
        SharedPreferences sp=context.getSharedPreferences("lefu",Context.MODE_PRIVATE);
        // Stays false until setAuto(true) has been committed.
        return sp.getBoolean("auto",false);
    }
}
