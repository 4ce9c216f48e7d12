package com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.jackson;

import static org.junit.Assert.assertEquals;

import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Concept;
import com.dorrolia.rni_es.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.rni_es.shaded.com.fasterxml.jackson.databind.module.SimpleModule;
import org.junit.Test;

public class MixinUtilTest {

    /**
     * A module that calls addMixins gives the mapper the mix-in for a model type and the nested
     * mix-in for its builder.
     */
    @Test
    public void registersMixinsForTypeAndBuilder() {
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule() {
            @Override
            public void setupModule(SetupContext context) {
                MixinUtil.addMixins(context);
            }
        });
        assertEquals(ConceptMixin.class, mapper.findMixInClassFor(Concept.class));
        assertEquals(ConceptMixin.ConceptMixinBuilder.class, mapper.findMixInClassFor(Concept.ConceptBuilder.class));
    }
}
