package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 설 명 : 각종 설정 데이터를 저장하기 위한 PrefStore 클래스입니다.
 */

public class PrefStore 
{
    /**
     * Static field, so every instance uses the context set most recently.
     */
    static Context context;
    private final String prefName = "com.quavalio.powerapp.pref";
  
    /**
     * 설명 : PrefStore 클래스의 생성자입니다.
     * @param <b>context</b> 어플리케이션 컨텍스트
     */
    public PrefStore(Context context) 
    {
        // Storing the application context keeps the static field from holding an Activity.
        PrefStore.context = context.getApplicationContext();
    }
  
    /**
     * 설명 : 정수값을 저장합니다.
     * @param <b>key</b> 키 값
     * @param <b>value</b> 설정 값
     */
    public void setInt(final String key, final int value) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(key, value);
        // commit() writes synchronously and blocks the calling thread. ImageDownloadTask calls the
        // setters from its background thread.
        prefEditor.commit();
    }
  
    /**
     * 설명 : 문자열 값을 저장합니다.
     * @param <b>key</b> 키 값
     * @param <b>value</b> 설정 값
     */
    public void setString(final String key, final String value) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }
  
    /**
     * 설명 : 논리 값을 저장합니다.
     * @param <b>key</b> 키 값
     * @param <b>value</b> 설정 값
     */
    public void setBoolean(final String key, final boolean value) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(key, value);
        prefEditor.commit();
    }
  
    /**
     * 설명 : 정수값을 불러옵니다.
     * @param <b>key</b> 키 값
     * @param <b>defValue</b> 기본 설정 값
     */
    public int getInt(String key, int defValue) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	
        int retVal;
       
    	try
        {    	
    		// If the key holds a value of another type, getInt throws ClassCastException. That and
    		// any other exception return defValue instead.
    		retVal = pref.getInt(key, defValue);
      	}
    	catch(Exception e)
      	{
    		retVal = defValue;
      	}
       
        return retVal;
    }
  
    /**
     * 설명 : 문자열 값을 불러옵니다.
     * @param <b>key</b> 키 값
     * @param <b>defValue</b> 기본 설정 값
     */
    public String getString(String key, String defValue) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	
        String retVal;
        
        try
        {    	
            // Same fallback to defValue on a type mismatch as getInt.
            retVal = pref.getString(key, defValue);
        }
        catch(Exception e)
        {
        	retVal = defValue;
        }
        
        return retVal;
    }
    
    /**
     * 설명 : 논리 값을 불러옵니다.
     * @param <b>key</b> 키 값
     * @param <b>defValue</b> 기본 설정 값
     */
    public boolean getBoolean(String key, boolean defValue) 
    {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	
        boolean retVal;
        
        try
        {    	
            retVal = pref.getBoolean(key, defValue);
        }
        catch(Exception e)
        {
        	retVal = defValue;
        }
        
        return retVal;
    }
}
