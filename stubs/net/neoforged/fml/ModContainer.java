// Stand-in for NeoForge's ModContainer: the loaded mod, as handed to its constructor.
package net.neoforged.fml;

public class ModContainer {
}
