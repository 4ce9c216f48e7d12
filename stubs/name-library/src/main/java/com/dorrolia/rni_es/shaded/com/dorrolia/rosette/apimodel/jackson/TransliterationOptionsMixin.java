// Empty stand-in for a shaded API-model mix-in that MixinUtil registers.
package com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.jackson;

class TransliterationOptionsMixin {
    static class TransliterationOptionsMixinBuilder { }
}
