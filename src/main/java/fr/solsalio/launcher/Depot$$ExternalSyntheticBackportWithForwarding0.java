/*
 * An empty final class in the launcher package, with no members.
 */
package fr.solsalio.launcher;

public final class Depot$$ExternalSyntheticBackportWithForwarding0 {
}
