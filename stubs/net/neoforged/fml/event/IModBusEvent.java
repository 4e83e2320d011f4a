// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus. */
public interface IModBusEvent
{
}
