package com.ixlevan.android.service;

/**
 * Base for services built by ServiceFactory; a subclass needs a public constructor taking only an
 * IRequestFactory, or reflection cannot build it.
 */
public abstract class AbstractService {
    protected String        TAG      = getClass().getSimpleName();
    protected IRequestFactory mRequestFactory;

    public void setListener(RestRequestListener listener) {
        mListener = listener;
    }

    protected RestRequestListener mListener;


    public AbstractService(IRequestFactory factory) {
        mRequestFactory = factory;
    }

    /** Fetches and stores the service's data; the services that sync one kind of data override it. */
    public void updateData() {
    }
}
