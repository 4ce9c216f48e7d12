// Empty stand-in for a shaded API-model type that MixinUtil registers.
package com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel;

public class SupportedLanguagePairsResponse {
    public static class SupportedLanguagePairsResponseBuilder { }
}
