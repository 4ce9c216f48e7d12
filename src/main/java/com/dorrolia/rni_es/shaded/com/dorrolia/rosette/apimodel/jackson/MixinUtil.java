/*
 * Registers Jackson mix-in classes for the API model's request, response and option types and for
 * their nested Builder classes. A Jackson mapper then reads and writes those types as if the
 * mix-ins' annotations were declared on them. A module passes its SetupContext to addMixins, which
 * makes one setMixInAnnotations call per target class. Each call pairs a model type with its
 * Mixin, or a model Builder with the Mixin's nested MixinBuilder. Nothing is stored here: every
 * pairing is held by the mapper behind the context, so the calls must run while the module is
 * being set up, before that mapper first handles any of these types.
 */
package com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.jackson;

import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.AddressSimilarityResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.AdmResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.CategoriesOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.CategoriesResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.CategoryLabel;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Concept;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.ConfigurationResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.ConstantsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Dependency;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.EntitiesOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.EntitiesResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Entity;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.ErrorResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.EventsOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.EventsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.GazetteerConfiguration;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.GenericResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.InfoResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Keyphrase;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Label;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.LanguageDetectionResult;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.LanguageOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.LanguageRegionDetectionResult;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.LanguageResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.LanguageWeight;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.MentionOffsets;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.MorphologyOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.MorphologyResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.NameDeduplicationResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.NameSimilarityResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.NameTranslation;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.NameTranslationResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.PingResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.Relationship;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.RelationshipsOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.RelationshipsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SemanticVectorsOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SemanticVectorsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SentenceWithDependencies;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SentencesResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SentimentOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SentimentResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SimilarTerm;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SimilarTermsOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SimilarTermsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SupportedLanguage;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SupportedLanguagePair;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SupportedLanguagePairsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SupportedLanguagesResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.SyntaxDependenciesResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TextEmbeddingOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TextEmbeddingResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TokensResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TopicsOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TopicsResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TransliterationOptions;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.TransliterationResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.BatchRequest;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.BatchRequestItem;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.BatchResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.BatchStatusResponse;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.jackson.BatchRequestItemMixin;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.jackson.BatchRequestMixin;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.jackson.BatchResponseMixin;
import com.dorrolia.rni_es.shaded.com.dorrolia.rosette.apimodel.batch.jackson.BatchStatusResponseMixin;
import com.dorrolia.rni_es.shaded.com.fasterxml.jackson.databind.Module.SetupContext;

/**
 * Holds only the static registration method and keeps no fields, so calling addMixins changes
 * nothing except the context it is given.
 */
public final class MixinUtil {

    /**
     * Takes the SetupContext that Jackson hands a Module during setupModule, so it is meant to be
     * called from inside that method. Each call records one target-to-mix-in pairing in the mapper
     * the module is being registered with. Mix-ins that are not imported resolve from this same
     * jackson package, while the batch types use mix-ins imported from the batch.jackson package.
     * A null context fails with a NullPointerException on the first call, before any pairing is
     * recorded.
     */
    public static final void addMixins(SetupContext context) {
        // A builder target is paired with the nested MixinBuilder of the matching mix-in, not with
        // the outer Mixin. When Jackson deserializes through a builder it introspects the builder
        // as a class of its own, so annotations placed on the value type's mix-in never reach the
        // builder's methods.
        context.setMixInAnnotations(LanguageDetectionResult.LanguageDetectionResultBuilder.class, LanguageDetectionResultMixin.LanguageDetectionResultMixinBuilder.class);
        // A value type and its builder are registered by separate calls: NameSimilarityResponse
        // here and its builder further down. Dropping either line leaves that one class without
        // its mix-in annotations while the other still has them, which can make writing work while
        // reading fails, or the reverse.
        context.setMixInAnnotations(NameSimilarityResponse.class, NameSimilarityResponseMixin.class);
        // Jackson applies a mix-in method's annotations only to the target method with the same
        // name and parameter types. Renaming a method on AdmResponseBuilder without renaming its
        // counterpart in AdmResponseMixinBuilder silently drops that annotation, and no error is
        // raised.
        context.setMixInAnnotations(AdmResponse.AdmResponseBuilder.class, AdmResponseMixin.AdmResponseMixinBuilder.class);
        // The order of these calls carries no meaning, because each call is keyed by its own
        // target class. This builder pairing comes before the pairing for
        // SupportedLanguagePairsResponse itself and works the same either way.
        context.setMixInAnnotations(SupportedLanguagePairsResponse.SupportedLanguagePairsResponseBuilder.class, SupportedLanguagePairsResponseMixin.SupportedLanguagePairsResponseMixinBuilder.class);
        context.setMixInAnnotations(SentimentResponse.class, SentimentResponseMixin.class);
        context.setMixInAnnotations(GenericResponse.class, GenericResponseMixin.class);
        context.setMixInAnnotations(MorphologyResponse.class, MorphologyResponseMixin.class);
        // BatchRequestMixin is imported from the batch.jackson package, unlike the mix-ins taken
        // from this package. Registering it works the same way, since setMixInAnnotations only
        // needs the two Class objects.
        context.setMixInAnnotations(BatchRequest.class, BatchRequestMixin.class);
        context.setMixInAnnotations(SentimentOptions.SentimentOptionsBuilder.class, SentimentOptionsMixin.SentimentOptionsMixinBuilder.class);
        context.setMixInAnnotations(NameTranslation.class, NameTranslationMixin.class);
        // This completes the pair begun by the SupportedLanguagePairsResponse builder registration
        // above. Both halves are needed for the type to be fully covered.
        context.setMixInAnnotations(SupportedLanguagePairsResponse.class, SupportedLanguagePairsResponseMixin.class);
        context.setMixInAnnotations(TokensResponse.TokensResponseBuilder.class, TokensResponseMixin.TokensResponseMixinBuilder.class);
        context.setMixInAnnotations(Concept.class, ConceptMixin.class);
        context.setMixInAnnotations(ConstantsResponse.ConstantsResponseBuilder.class, ConstantsResponseMixin.ConstantsResponseMixinBuilder.class);
        // This is the value-type half for LanguageDetectionResult. Its builder was paired with the
        // nested LanguageDetectionResultMixinBuilder at the top of the method.
        context.setMixInAnnotations(LanguageDetectionResult.class, LanguageDetectionResultMixin.class);
        context.setMixInAnnotations(LanguageOptions.LanguageOptionsBuilder.class, LanguageOptionsMixin.LanguageOptionsMixinBuilder.class);
        context.setMixInAnnotations(SimilarTermsResponse.class, SimilarTermsResponseMixin.class);
        context.setMixInAnnotations(RelationshipsResponse.class, RelationshipsResponseMixin.class);
        // GenericResponse itself was registered earlier. This call covers only the builder class,
        // whose members are matched against GenericResponseMixinBuilder.
        context.setMixInAnnotations(GenericResponse.GenericResponseBuilder.class, GenericResponseMixin.GenericResponseMixinBuilder.class);
        context.setMixInAnnotations(GazetteerConfiguration.GazetteerConfigurationBuilder.class, GazetteerConfigurationMixin.GazetteerConfigurationMixinBuilder.class);
        context.setMixInAnnotations(TransliterationOptions.class, TransliterationOptionsMixin.class);
        // The context keeps one mix-in per target class. Registering ErrorResponseBuilder again
        // with another mix-in would replace this pairing rather than merge the two, so each target
        // should appear in only one call.
        context.setMixInAnnotations(ErrorResponse.ErrorResponseBuilder.class, ErrorResponseMixin.ErrorResponseMixinBuilder.class);
        context.setMixInAnnotations(EventsOptions.EventsOptionsBuilder.class, EventsOptionsMixin.EventsOptionsMixinBuilder.class);
        context.setMixInAnnotations(EntitiesResponse.EntitiesResponseBuilder.class, EntitiesResponseMixin.EntitiesResponseMixinBuilder.class);
        context.setMixInAnnotations(NameSimilarityResponse.NameSimilarityResponseBuilder.class, NameSimilarityResponseMixin.NameSimilarityResponseMixinBuilder.class);
        context.setMixInAnnotations(SupportedLanguagesResponse.class, SupportedLanguagesResponseMixin.class);
        // SentimentOptions is paired here, after its builder. An options type needs the same two
        // registrations as a response type for its annotations to take effect in both directions.
        context.setMixInAnnotations(SentimentOptions.class, SentimentOptionsMixin.class);
        context.setMixInAnnotations(LanguageResponse.class, LanguageResponseMixin.class);
        context.setMixInAnnotations(RelationshipsResponse.RelationshipsResponseBuilder.class, RelationshipsResponseMixin.RelationshipsResponseMixinBuilder.class);
        context.setMixInAnnotations(TopicsResponse.class, TopicsResponseMixin.class);
        // Entity's builder is paired here, and Entity itself further down. An entity may be read
        // through the builder while the value type is written, which is why neither line can be
        // dropped.
        context.setMixInAnnotations(Entity.EntityBuilder.class, EntityMixin.EntityMixinBuilder.class);
        context.setMixInAnnotations(EntitiesResponse.class, EntitiesResponseMixin.class);
        context.setMixInAnnotations(EventsResponse.EventsResponseBuilder.class, EventsResponseMixin.EventsResponseMixinBuilder.class);
        context.setMixInAnnotations(SyntaxDependenciesResponse.SyntaxDependenciesResponseBuilder.class, SyntaxDependenciesResponseMixin.SyntaxDependenciesResponseMixinBuilder.class);
        context.setMixInAnnotations(TopicsOptions.class, TopicsOptionsMixin.class);
        context.setMixInAnnotations(InfoResponse.InfoResponseBuilder.class, InfoResponseMixin.InfoResponseMixinBuilder.class);
        context.setMixInAnnotations(TransliterationOptions.TransliterationOptionsBuilder.class, TransliterationOptionsMixin.TransliterationOptionsMixinBuilder.class);
        context.setMixInAnnotations(Dependency.DependencyBuilder.class, DependencyMixin.DependencyMixinBuilder.class);
        context.setMixInAnnotations(SupportedLanguage.class, SupportedLanguageMixin.class);
        // BatchStatusResponseMixin is another import from batch.jackson, and its builder is paired
        // at the very end of the method.
        context.setMixInAnnotations(BatchStatusResponse.class, BatchStatusResponseMixin.class);
        context.setMixInAnnotations(PingResponse.class, PingResponseMixin.class);
        context.setMixInAnnotations(NameTranslationResponse.NameTranslationResponseBuilder.class, NameTranslationResponseMixin.NameTranslationResponseMixinBuilder.class);
        context.setMixInAnnotations(SentenceWithDependencies.class, SentenceWithDependenciesMixin.class);
        // This is the value-type half for Entity. Its builder pairing above uses the nested
        // EntityMixinBuilder, not this outer EntityMixin.
        context.setMixInAnnotations(Entity.class, EntityMixin.class);
        context.setMixInAnnotations(CategoriesResponse.class, CategoriesResponseMixin.class);
        context.setMixInAnnotations(SimilarTerm.class, SimilarTermMixin.class);
        context.setMixInAnnotations(CategoriesOptions.class, CategoriesOptionsMixin.class);
        context.setMixInAnnotations(SentimentResponse.SentimentResponseBuilder.class, SentimentResponseMixin.SentimentResponseMixinBuilder.class);
        // EntitiesOptions gets its value-type mix-in here, and its builder is paired near the end
        // with EntitiesOptionsMixinBuilder.
        context.setMixInAnnotations(EntitiesOptions.class, EntitiesOptionsMixin.class);
        context.setMixInAnnotations(SimilarTermsResponse.SimilarTermsResponseBuilder.class, SimilarTermsResponseMixin.SimilarTermsResponseMixinBuilder.class);
        context.setMixInAnnotations(SupportedLanguagePair.SupportedLanguagePairBuilder.class, SupportedLanguagePairMixin.SupportedLanguagePairMixinBuilder.class);
        context.setMixInAnnotations(SimilarTerm.SimilarTermBuilder.class, SimilarTermMixin.SimilarTermMixinBuilder.class);
        context.setMixInAnnotations(SupportedLanguagesResponse.SupportedLanguagesResponseBuilder.class, SupportedLanguagesResponseMixin.SupportedLanguagesResponseMixinBuilder.class);
        context.setMixInAnnotations(Keyphrase.KeyphraseBuilder.class, KeyphraseMixin.KeyphraseMixinBuilder.class);
        context.setMixInAnnotations(SemanticVectorsResponse.SemanticVectorsResponseBuilder.class, SemanticVectorsResponseMixin.SemanticVectorsResponseMixinBuilder.class);
        context.setMixInAnnotations(Keyphrase.class, KeyphraseMixin.class);
        context.setMixInAnnotations(NameTranslationResponse.class, NameTranslationResponseMixin.class);
        context.setMixInAnnotations(SupportedLanguagePair.class, SupportedLanguagePairMixin.class);
        // Label and CategoryLabel are separate model types, each with its own mix-in and builder
        // mix-in. Annotations on one pair do not carry over to the other.
        context.setMixInAnnotations(Label.LabelBuilder.class, LabelMixin.LabelMixinBuilder.class);
        context.setMixInAnnotations(Relationship.RelationshipBuilder.class, RelationshipMixin.RelationshipMixinBuilder.class);
        context.setMixInAnnotations(InfoResponse.class, InfoResponseMixin.class);
        context.setMixInAnnotations(Dependency.class, DependencyMixin.class);
        context.setMixInAnnotations(LanguageWeight.LanguageWeightBuilder.class, LanguageWeightMixin.LanguageWeightMixinBuilder.class);
        context.setMixInAnnotations(ConfigurationResponse.ConfigurationResponseBuilder.class, ConfigurationResponseMixin.ConfigurationResponseMixinBuilder.class);
        context.setMixInAnnotations(SentencesResponse.class, SentencesResponseMixin.class);
        context.setMixInAnnotations(TopicsResponse.TopicsResponseBuilder.class, TopicsResponseMixin.TopicsResponseMixinBuilder.class);
        context.setMixInAnnotations(CategoriesOptions.CategoriesOptionsBuilder.class, CategoriesOptionsMixin.CategoriesOptionsMixinBuilder.class);
        context.setMixInAnnotations(MorphologyResponse.MorphologyResponseBuilder.class, MorphologyResponseMixin.MorphologyResponseMixinBuilder.class);
        context.setMixInAnnotations(TokensResponse.class, TokensResponseMixin.class);
        context.setMixInAnnotations(TextEmbeddingResponse.TextEmbeddingResponseBuilder.class, TextEmbeddingResponseMixin.TextEmbeddingResponseMixinBuilder.class);
        // AddressSimilarityResponse is paired here, and its builder further down. As with every
        // pairing, only mix-in members whose signatures match the target's have any effect.
        context.setMixInAnnotations(AddressSimilarityResponse.class, AddressSimilarityResponseMixin.class);
        context.setMixInAnnotations(NameDeduplicationResponse.class, NameDeduplicationResponseMixin.class);
        context.setMixInAnnotations(NameTranslation.NameTranslationBuilder.class, NameTranslationMixin.NameTranslationMixinBuilder.class);
        context.setMixInAnnotations(SimilarTermsOptions.SimilarTermsOptionsBuilder.class, SimilarTermsOptionsMixin.SimilarTermsOptionsMixinBuilder.class);
        context.setMixInAnnotations(LanguageOptions.class, LanguageOptionsMixin.class);
        // MentionOffsets gets its mix-in here, and its builder is paired later with
        // MentionOffsetsMixinBuilder.
        context.setMixInAnnotations(MentionOffsets.class, MentionOffsetsMixin.class);
        context.setMixInAnnotations(RelationshipsOptions.class, RelationshipsOptionsMixin.class);
        context.setMixInAnnotations(TopicsOptions.TopicsOptionsBuilder.class, TopicsOptionsMixin.TopicsOptionsMixinBuilder.class);
        // BatchRequestBuilder pairs with the builder class nested inside the imported
        // BatchRequestMixin. This follows the same nesting convention as the mix-ins from this
        // package.
        context.setMixInAnnotations(BatchRequest.BatchRequestBuilder.class, BatchRequestMixin.BatchRequestMixinBuilder.class);
        context.setMixInAnnotations(RelationshipsOptions.RelationshipsOptionsBuilder.class, RelationshipsOptionsMixin.RelationshipsOptionsMixinBuilder.class);
        context.setMixInAnnotations(AdmResponse.class, AdmResponseMixin.class);
        context.setMixInAnnotations(MentionOffsets.MentionOffsetsBuilder.class, MentionOffsetsMixin.MentionOffsetsMixinBuilder.class);
        context.setMixInAnnotations(EventsResponse.class, EventsResponseMixin.class);
        context.setMixInAnnotations(Concept.ConceptBuilder.class, ConceptMixin.ConceptMixinBuilder.class);
        context.setMixInAnnotations(MorphologyOptions.MorphologyOptionsBuilder.class, MorphologyOptionsMixin.MorphologyOptionsMixinBuilder.class);
        // BatchRequestItemMixin, imported from batch.jackson, supplies the nested
        // BatchRequestItemMixinBuilder used here. The value-type pairing comes near the end of the
        // method.
        context.setMixInAnnotations(BatchRequestItem.BatchRequestItemBuilder.class, BatchRequestItemMixin.BatchRequestItemMixinBuilder.class);
        context.setMixInAnnotations(GazetteerConfiguration.class, GazetteerConfigurationMixin.class);
        context.setMixInAnnotations(ErrorResponse.class, ErrorResponseMixin.class);
        context.setMixInAnnotations(SimilarTermsOptions.class, SimilarTermsOptionsMixin.class);
        context.setMixInAnnotations(CategoryLabel.CategoryLabelBuilder.class, CategoryLabelMixin.CategoryLabelMixinBuilder.class);
        // BatchResponse is paired here, and its builder further down with
        // BatchResponseMixinBuilder from the imported mix-in.
        context.setMixInAnnotations(BatchResponse.class, BatchResponseMixin.class);
        context.setMixInAnnotations(TextEmbeddingOptions.class, TextEmbeddingOptionsMixin.class);
        context.setMixInAnnotations(ConfigurationResponse.class, ConfigurationResponseMixin.class);
        context.setMixInAnnotations(TransliterationResponse.class, TransliterationResponseMixin.class);
        context.setMixInAnnotations(TextEmbeddingOptions.TextEmbeddingOptionsBuilder.class, TextEmbeddingOptionsMixin.TextEmbeddingOptionsMixinBuilder.class);
        context.setMixInAnnotations(LanguageResponse.LanguageResponseBuilder.class, LanguageResponseMixin.LanguageResponseMixinBuilder.class);
        // SyntaxDependenciesResponse is paired here after its builder. The nested
        // SentenceWithDependencies and Dependency types have their own pairings, since a mix-in on
        // a containing type does not reach the types it holds.
        context.setMixInAnnotations(SyntaxDependenciesResponse.class, SyntaxDependenciesResponseMixin.class);
        context.setMixInAnnotations(SentenceWithDependencies.SentenceWithDependenciesBuilder.class, SentenceWithDependenciesMixin.SentenceWithDependenciesMixinBuilder.class);
        context.setMixInAnnotations(BatchResponse.BatchResponseBuilder.class, BatchResponseMixin.BatchResponseMixinBuilder.class);
        context.setMixInAnnotations(EntitiesOptions.EntitiesOptionsBuilder.class, EntitiesOptionsMixin.EntitiesOptionsMixinBuilder.class);
        context.setMixInAnnotations(TextEmbeddingResponse.class, TextEmbeddingResponseMixin.class);
        context.setMixInAnnotations(AddressSimilarityResponse.AddressSimilarityResponseBuilder.class, AddressSimilarityResponseMixin.AddressSimilarityResponseMixinBuilder.class);
        context.setMixInAnnotations(NameDeduplicationResponse.NameDeduplicationResponseBuilder.class, NameDeduplicationResponseMixin.NameDeduplicationResponseMixinBuilder.class);
        context.setMixInAnnotations(SupportedLanguage.SupportedLanguageBuilder.class, SupportedLanguageMixin.SupportedLanguageMixinBuilder.class);
        context.setMixInAnnotations(SentencesResponse.SentencesResponseBuilder.class, SentencesResponseMixin.SentencesResponseMixinBuilder.class);
        context.setMixInAnnotations(Relationship.class, RelationshipMixin.class);
        context.setMixInAnnotations(SemanticVectorsOptions.SemanticVectorsOptionsBuilder.class, SemanticVectorsOptionsMixin.SemanticVectorsOptionsMixinBuilder.class);
        context.setMixInAnnotations(CategoriesResponse.CategoriesResponseBuilder.class, CategoriesResponseMixin.CategoriesResponseMixinBuilder.class);
        context.setMixInAnnotations(LanguageWeight.class, LanguageWeightMixin.class);
        context.setMixInAnnotations(MorphologyOptions.class, MorphologyOptionsMixin.class);
        context.setMixInAnnotations(BatchRequestItem.class, BatchRequestItemMixin.class);
        context.setMixInAnnotations(ConstantsResponse.class, ConstantsResponseMixin.class);
        // LanguageRegionDetectionResult has its own mix-in pair, separate from
        // LanguageDetectionResult. A change to one pair's annotations does not affect the other
        // type.
        context.setMixInAnnotations(LanguageRegionDetectionResult.LanguageRegionDetectionResultBuilder.class, LanguageRegionDetectionResultMixin.LanguageRegionDetectionResultMixinBuilder.class);
        context.setMixInAnnotations(EventsOptions.class, EventsOptionsMixin.class);
        context.setMixInAnnotations(CategoryLabel.class, CategoryLabelMixin.class);
        context.setMixInAnnotations(Label.class, LabelMixin.class);
        context.setMixInAnnotations(PingResponse.PingResponseBuilder.class, PingResponseMixin.PingResponseMixinBuilder.class);
        context.setMixInAnnotations(SemanticVectorsOptions.class, SemanticVectorsOptionsMixin.class);
        context.setMixInAnnotations(SemanticVectorsResponse.class, SemanticVectorsResponseMixin.class);
        context.setMixInAnnotations(TransliterationResponse.TransliterationResponseBuilder.class, TransliterationResponseMixin.TransliterationResponseMixinBuilder.class);
        context.setMixInAnnotations(LanguageRegionDetectionResult.class, LanguageRegionDetectionResultMixin.class);
        // This is the last registration. No later code depends on the order, so a new model type
        // can have its two calls added anywhere in this method.
        context.setMixInAnnotations(BatchStatusResponse.BatchStatusResponseBuilder.class, BatchStatusResponseMixin.BatchStatusResponseMixinBuilder.class);
    }

}
