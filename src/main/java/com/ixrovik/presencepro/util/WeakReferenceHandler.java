/*
 * Handler base that holds its owner weakly; get() returns the owner, or null once it has been
 * garbage collected.
 */
package com.ixrovik.presencepro.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler
    {
        private WeakReference<T> reference;
        
        public WeakReferenceHandler(T owner)
        {
            reference = new WeakReference<T>(owner);
        }
        
        public T get()
        {
            return reference.get();
        }
    }
