package com.dorrolia.rni.es.dynamic.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.junit.Test;

public class ParameterHookTest {

    /**
     * A parameter indexed while the hook is reading the index marks it out of date again, so the
     * next get reads the index once more.
     */
    @Test
    public void parametersIndexedDuringAReadAreReadNextTime() {
        ParameterHook hook = new ParameterHook("basis_parameters");
        AtomicInteger searches = new AtomicInteger();
        hook.setClient((Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class},
            (proxy, method, args) -> {
                searches.incrementAndGet();
                hook.setOutOfDate(true);
                ((ActionListener<?>) args[1]).onFailure(new IllegalStateException("index not refreshed"));
                return null;
            }));
        hook.setOutOfDate(true);
        assertNull(hook.get());
        assertNull(hook.get());
        assertEquals(2, searches.get());
    }
}
