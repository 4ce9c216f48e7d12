// Empty stand-in for a shaded API-model type that MixinUtil registers.
package com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch;

public class BatchResponse {
    public static class BatchResponseBuilder { }
}
