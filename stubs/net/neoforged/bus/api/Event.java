// Stand-in for NeoForge's event bus: the base of events, written from the mod's callers.
package net.neoforged.bus.api;

public abstract class Event {
}
