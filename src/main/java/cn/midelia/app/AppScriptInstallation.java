package cn.midelia.app;

// Tracks which generation's script is installed and which one is still pending.
final class AppScriptInstallation {
    private int installed = -1;
    private int pending = -1;

    boolean ready(int generation) { return installed == generation; }

    boolean begin(int generation) {
        // Returns false when this generation is already installed or already pending, so the same
        // generation never starts twice.
        if (ready(generation) || pending == generation) return false;
        pending = generation;
        return true;
    }

    boolean complete(int generation, boolean succeeded) {
        // A result for any generation other than the pending one is ignored and leaves state
        // untouched.
        if (pending != generation) return false;
        pending = -1;
        // On failure only pending is cleared, so the same generation may begin again.
        if (succeeded) installed = generation;
        return succeeded;
    }
}
