/*
 * Creates service objects by class name through reflection, handing each one the same request
 * factory, which is built once when the singleton is created.
 */
package com.ixlevan.android.service;

import com.lorsatec.android.logging.MktLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ServiceFactory {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and returns this one
     * object every time.
     */
    private static ServiceFactory  instance = new ServiceFactory();
    private        IRequestFactory requestFactory;

    private ServiceFactory() {
        requestFactory = new RestRequestFactory();
    }

    public static ServiceFactory getInstance() {
        return instance;
    }

    public AbstractService getService(String serviceName) {
        AbstractService service = null;
        try {
            // Needs the fully qualified name of a class with a public constructor taking exactly
            // an IRequestFactory; any lookup or construction failure is logged and null is
            // returned, so callers must check for null.
            Constructor<?> constructor = Class.forName(serviceName).getConstructor(
                    new Class[] { IRequestFactory.class });
            service = (AbstractService) constructor.newInstance(new Object[] { requestFactory });
        } catch (ClassNotFoundException e) {
            MktLog.e("ServiceFactory", "getService", e);
        } catch (NoSuchMethodException e) {
            MktLog.e("ServiceFactory", "getService", e);
        } catch (InstantiationException e) {
            MktLog.e("ServiceFactory", "getService", e);
        } catch (IllegalAccessException e) {
            MktLog.e("ServiceFactory", "getService", e);
        } catch (InvocationTargetException e) {
            MktLog.e("ServiceFactory", "getService", e);
        }
        return service;
    }

}
