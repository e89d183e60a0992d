/*
 * A Handler whose data is a BasePOJO, created in the constructor.
 */
package com.ixlevan.android.api.parsers;

import com.ixlevan.android.api.pojo.BasePOJO;

public class BaseHandler extends Handler<BasePOJO> {

	@Override
	public Object getData() {
		return getPOJO();
	}
	
    public BaseHandler(){
        super();
        setPOJO(new BasePOJO());
    }

}
