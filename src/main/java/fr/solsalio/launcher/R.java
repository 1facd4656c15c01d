package fr.solsalio.launcher;

/** Les identifiants des ressources de l'appli. */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_avant = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f020000;
    }

    public static final class color {
        private color() {}
        public static int fond_icone = 0x7f010000;
    }
}
