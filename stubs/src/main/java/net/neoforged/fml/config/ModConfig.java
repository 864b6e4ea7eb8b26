// Stand-in for the loader's ModConfig: only the config type is used.
package net.neoforged.fml.config;

public class ModConfig
{
    public enum Type
    {
        COMMON
    }
}
