// skill level instance class
public final class Skill {

	public static LevelScene world;	// reference to world to manipulate it

	// instance members
	public byte skillId = -1;
	public int charges = 1;
	private int heal = 0;	// health points given to the player on cast
	private int spare = 0;	// not used
	public int bonus = 0;	// amount of bonus experience to be added to the player's experience points
	private boolean enabled = true;	// whether the skill can currently be executed


	public Skill () {
		// create a skill
	}

	public Skill (byte skillIx, int usages) {
		skillId = skillIx;
		charges = usages;	// set skill usages
		// Unlisted ids keep heal and bonus at 0.
		switch (skillId) {
			case 21: heal = 350; break;
			case 22: heal = 200; break;
			case 23: heal = 150; break;
			case 24: heal = 50; break;
			case 25: heal = 100; break;
			case 11: bonus = 9000; break;
			case 12: bonus = 8000; break;
			case 14: bonus = 9000; break;
			case 15: bonus = 6000; break;
			case 16: bonus = 4000; break;
			case 17: bonus = 3000; break;
			case 18: bonus = 5000; break;
		}
	}

	/**
	 * Returns false with no effect when out of charges or disabled.
	 */
	public final boolean castSkill() {
		// execute skill logic, then apply heal and experience bonus to the hero
		if (charges <= 0 || enabled == false) return false;
		Sprite spr;
		Link lnk;
		switch (skillId) {
			case 4:	// heal half of the hero's maximum health
				// Half of maxHealth, which also caps health below; with maxHealth = 500 a cast adds 250. The value
				// stays in heal afterwards.
				heal = world.hero.maxHealth >> 1;
				break;
			case 5:
				// Needs ten charges, spends all ten and returns here, skipping the one-charge
				// cost, heal and bonus below.
				if (charges < 10) return false;	// not enough charges
				charges -= 10;	// reduce 10 charges to cast
				world.cutscene.shakeFrames = 10;
				lnk = world.enemyShots.next;
				while (lnk != null) {
					spr = (Sprite)lnk.value;
					spr.applyDamage(-1000, false, world.hero);
					lnk = lnk.next;
				}
				return true;
			case 6:
				lnk = world.enemyShots.next;	// some shot
					while (lnk != null) {
						spr = (Sprite)(lnk.value);
						spr.landed = true;
						spr.applyDamage(-220, false , world.hero);
						lnk = lnk.next;
					}
				break;
			case 7:
				world.hero.setMode((byte) 3);
				break;
			case 8:
				world.hero.bonus++;
             	break; 
			case 9:
				world.hero.setMode((byte) 4);
				Sprite.modeDuration = 20000;
				break;
			case 10:
				world.hero.setMode((byte) 2);
				Sprite.modeDuration = 20000;
				break;
		}
		// reduce available charges
		charges--;
		// add heal to the hero's health
		world.hero.health += heal;
		// Healing never lifts health above maxHealth.
		if (world.hero.health >= world.hero.maxHealth)
			world.hero.health = world.hero.maxHealth;
		
		world.hero.points += bonus;
		// Lives follow total points: 9500 at 1000 per life gives lvl 9. lives (spare lives) rise
		// by only one per cast, however far lvl passes lifeMilestone.
		int lvl = world.hero.points / world.hero.pointsPerLife;
	  if (lvl > world.hero.lifeMilestone) {
			world.hero.lifeMilestone = lvl;
			world.hero.lives++;
	  	}
		return true;
	}


}
