// Stand-in for the game's zombie.characters.skills.PerkFactory: skills (perks) by name.
package zombie.characters.skills;

public final class PerkFactory {
    private PerkFactory() {}

    public static final class Perk {
        private final String id;

        public Perk(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** The known perks. */
    public static final class Perks {
        private Perks() {}

        public static final Perk Aiming = new Perk("Aiming");
    }
}
