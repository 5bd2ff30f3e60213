/*
 * Holds one workflow screen whose constructor takes a bitmask, seen, with one bit per field in
 * declaration order, from bit 0 for name up to bit 14 for componentsVideoLocalizations. The init
 * block first checks that the required bits are set. Each property then keeps its argument only
 * when its bit is set, and otherwise takes a fixed default. equals, hashCode and toString cover
 * all fifteen fields, and childSerializers lists per-field serializers using the same index.
 */
package app.pipeline

import java.net.URL

import app.components.ComponentsConfig
import app.components.ExitOffers
import app.components.LocaleIdentifier
import app.components.LocaleSerializer
import app.components.LocalizationData
import app.components.LocalizationKeySerializer
import app.components.ProductChangeConfig

/**
 * A screen of a workflow as built by its serializer: [seen] marks which fields were present,
 * and absent optional fields take their defaults.
 */
class WorkflowScreen(
    seen: Int,
    name: String?,
    templateName: String,
    revision: Int,
    assetBaseURL: URL,
    componentsConfig: ComponentsConfig,
    componentsLocalizations: Map<*, *>,
    defaultLocaleIdentifier: String,
    config: s9.x_2,
    offeringIdentifier: String?,
    zeroDecimalPlaceCountries: List<String>,
    exitOffers: ExitOffers?,
    productChangeConfig: ProductChangeConfig?,
    automaticallyScaleFontSize: Boolean,
    stateDeclarations: Map<*, *>?,
    componentsVideoLocalizations: Map<*, *>,
) {
    /**
     * Runs before the property initializers below because it is declared first, so a mask missing
     * a required bit reaches r9.o0.g before any field is assigned. 0x3a is binary 111010, bits 1,
     * 3, 4 and 5; for example seen = 0x1a lacks 0x20, so 0x1a and 0x3a gives 0x1a, which differs
     * from 0x3a.
     */
    init {
        // templateName, assetBaseURL, componentsConfig and componentsLocalizations are required.
        if (0x3a != (seen and 0x3a)) {
            r9.o0.g(seen, 0x3a, WorkflowScreenSerializer.e())
        }
    }

    /**
     * Each optional field reads its own bit: with seen = 0x3a, name is null, revision is 0,
     * defaultLocaleIdentifier is "en" and automaticallyScaleFontSize is true, while a set bit
     * keeps the argument even when that argument is null.
     */
    val name: String? = if ((seen and 0x1) == 0) null else name
    /**
     * Required fields are taken as passed, since init already checked their bits.
     */
    val templateName: String = templateName
    val revision: Int = if ((seen and 0x4) == 0) 0 else revision
    val assetBaseURL: URL = assetBaseURL
    val componentsConfig: ComponentsConfig = componentsConfig
    val componentsLocalizations: Map<*, *> = componentsLocalizations
    val defaultLocaleIdentifier: String = if ((seen and 0x40) == 0) "en" else defaultLocaleIdentifier
    /**
     * A new s9.x_2 around an empty map is built for each screen that lacks bit 0x80.
     */
    val config: s9.x_2 = if ((seen and 0x80) == 0) s9.x_2(emptyMap()) else config
    val offeringIdentifier: String? = if ((seen and 0x100) == 0) null else offeringIdentifier
    val zeroDecimalPlaceCountries: List<String> =
        if ((seen and 0x200) == 0) emptyList() else zeroDecimalPlaceCountries
    val exitOffers: ExitOffers? = if ((seen and 0x400) == 0) null else exitOffers
    val productChangeConfig: ProductChangeConfig? = if ((seen and 0x800) == 0) null else productChangeConfig
    /**
     * When absent, font scaling defaults to on rather than off.
     */
    val automaticallyScaleFontSize: Boolean = if ((seen and 0x1000) == 0) true else automaticallyScaleFontSize
    val stateDeclarations: Map<*, *>? = if ((seen and 0x2000) == 0) null else stateDeclarations
    val componentsVideoLocalizations: Map<*, *> =
        if ((seen and 0x4000) == 0) emptyMap<Any?, Any?>() else componentsVideoLocalizations

    /**
     * Compares field values after defaults are applied, so a screen with bit 0x40 clear equals one
     * that was given "en" with bit 0x40 set, other fields being equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WorkflowScreen) return false
        if (name != other.name) return false
        if (templateName != other.templateName) return false
        if (revision != other.revision) return false
        if (assetBaseURL != other.assetBaseURL) return false
        if (componentsConfig != other.componentsConfig) return false
        if (componentsLocalizations != other.componentsLocalizations) return false
        if (defaultLocaleIdentifier != other.defaultLocaleIdentifier) return false
        if (config != other.config) return false
        if (offeringIdentifier != other.offeringIdentifier) return false
        if (zeroDecimalPlaceCountries != other.zeroDecimalPlaceCountries) return false
        if (exitOffers != other.exitOffers) return false
        if (productChangeConfig != other.productChangeConfig) return false
        if (automaticallyScaleFontSize != other.automaticallyScaleFontSize) return false
        if (stateDeclarations != other.stateDeclarations) return false
        if (componentsVideoLocalizations != other.componentsVideoLocalizations) return false
        return true
    }

    /**
     * Folds the fields in the same order as equals with the multiply-by-31 step, using 0 for null
     * nullable fields; the Int arithmetic wraps silently on overflow.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = result * 31 + templateName.hashCode()
        result = result * 31 + revision.hashCode()
        result = result * 31 + assetBaseURL.hashCode()
        result = result * 31 + componentsConfig.hashCode()
        result = result * 31 + componentsLocalizations.hashCode()
        result = result * 31 + defaultLocaleIdentifier.hashCode()
        result = result * 31 + config.hashCode()
        result = result * 31 + (offeringIdentifier?.hashCode() ?: 0)
        result = result * 31 + zeroDecimalPlaceCountries.hashCode()
        result = result * 31 + (exitOffers?.hashCode() ?: 0)
        result = result * 31 + (productChangeConfig?.hashCode() ?: 0)
        result = result * 31 + automaticallyScaleFontSize.hashCode()
        result = result * 31 + (stateDeclarations?.hashCode() ?: 0)
        result = result * 31 + componentsVideoLocalizations.hashCode()
        return result
    }

    /**
     * Prints defaultLocaleIdentifier through LocaleIdentifier.describe instead of the raw string,
     * while every other field uses its own toString.
     */
    override fun toString(): String =
        "WorkflowScreen(name=$name, templateName=$templateName, revision=$revision, assetBaseURL=$assetBaseURL" +
            ", componentsConfig=$componentsConfig, componentsLocalizations=$componentsLocalizations" +
            ", defaultLocaleIdentifier=${LocaleIdentifier.describe(defaultLocaleIdentifier)}, config=$config" +
            ", offeringIdentifier=$offeringIdentifier, zeroDecimalPlaceCountries=$zeroDecimalPlaceCountries" +
            ", exitOffers=$exitOffers, productChangeConfig=$productChangeConfig" +
            ", automaticallyScaleFontSize=$automaticallyScaleFontSize, stateDeclarations=$stateDeclarations" +
            ", componentsVideoLocalizations=$componentsVideoLocalizations)"

    /**
     * The array has fifteen slots, one per field after seen in declaration order, so slot i
     * matches bit 1 shl i of seen; slot 5 nests LocaleSerializer outside LocalizationKeySerializer
     * and LocalizationData's serializer.
     */
    companion object {
        /** Child serializers by field index; only componentsLocalizations has one here. */
        @JvmField
        val childSerializers: Array<n9.a_2?> = arrayOf(
            null,
            null,
            null,
            null,
            null,
            r9.g0_2(
                LocaleSerializer,
                r9.g0_2(LocalizationKeySerializer, LocalizationData.Companion.serializer()),
            ),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
        )
    }
}
