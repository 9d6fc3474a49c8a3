/*
 * Returns the country code of the default locale.
 */
package com.torvebex.languagechecker;

import java.util.Locale;

public class checker {

    //국가 코드 리턴
    public static String getCountry(){
        return Locale.getDefault().getCountry();
    }
}
