package WelneTo;

/** Provider options that the engine reads from the provider's own class. Declared here. */
public class ProviderOptionsExtension {
}
