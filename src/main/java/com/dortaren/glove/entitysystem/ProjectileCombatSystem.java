/*
 * Resolves what happens when projectile entities (those with Physics, Combatant and Projectile)
 * reach their range limit or touch another body. Each tick, process retires projectiles that have
 * flown past their range, exploding them if they have a blast radius. Hits arrive through
 * beginContact, because the constructor registers the system with the contact broadcaster. The
 * projectile's own Combatant health serves as its hit budget: damage dealt is subtracted from it,
 * and returning its full health consumes it. Spent projectiles get health 0 and are queued on the
 * EntityLifetimeManager. While paused, contacts are ignored.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.EntityLifetimeManager;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.PlayerShotEffect;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Combatant.Faction;
import com.dortaren.glove.component.Combatant.SubFaction;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Projectile;
import com.dortaren.glove.component.SpriteEffect;

public class ProjectileCombatSystem extends EntityProcessingSystem implements ContactListener, PausableSystem {
	@Mapper ComponentMapper<Animated> asm;
	@Mapper ComponentMapper<Combatant> cm;
	@Mapper ComponentMapper<SpriteEffect> effectmapper;
	@SuppressWarnings("unused")
	@Mapper ComponentMapper<Monster> mm;
	@Mapper ComponentMapper<Mobile> mobilemapper;
	@Mapper ComponentMapper<Physics> pm;
	@Mapper ComponentMapper<Projectile> projm;
	
	/**
	 * Checked only by beginContact, so pausing stops hit handling but not the range checks in
	 * process.
	 */
	boolean isPaused = false;
    /**
     * Decides what a hero projectile does to a hero of a different sub-faction; hitPvPTarget
     * switches on it.
     */
    PlayerShotEffect playerShotEffect = PlayerShotEffect.STUN;

	ComponentType combatantType;
	ComponentType projectileType;
	
	private EntityLifetimeManager entityLifetimeManager;
	private TriggerSystem triggerSystem;
	
    public ProjectileCombatSystem(ContactBroadcaster contactBroadcaster, EntityLifetimeManager entityLifetimeManager, TriggerSystem triggerSystem) {
        // The aspect requires all three components, so process can use the getSafe results without
        // null checks.
        super(Aspect.getAspectForAll(Physics.class, Combatant.class, Projectile.class));
        
        // Without this registration beginContact would never be called and projectiles would pass
        // through everything.
        contactBroadcaster.addListener(this);
		projectileType = ComponentType.getTypeFor(Projectile.class);
		
		this.entityLifetimeManager = entityLifetimeManager;
		this.triggerSystem = triggerSystem;
    }

    public void setPlayerShotEffect(PlayerShotEffect effect) {
    	this.playerShotEffect = effect;
    }

	/** Called when a hero's projectile hits a hero of another sub-faction.
	 * @return new damage amount
	 */
	private int hitPvPTarget(Entity hitEntity, Combatant hitCombatant, Combatant projCombatant, Projectile proj, Vector2 hitPos) {
		// The returned value is not what the target loses but how much the projectile's health
		// drops; returning projCombatant.health spends the projectile entirely.
		int damage = 0;
    	switch (playerShotEffect) {
		case BLOCK:
			triggerSystem.trigger("FriendlyFireBLOCK");
			// BLOCK harms nothing but consumes the whole projectile, so the shot simply stops at
			// the other hero.
			damage = projCombatant.health;
			break;
		case STUN:
			triggerSystem.trigger("FriendlyFireSTUN");
			
	    	if (proj.damageType == DamageType.Magic) {
	    		damage = 0;
	    	} else {
	    		// This amount is only charged against the projectile, never applied to the target;
	    		// e.g. rangeDamage 8 and maxSingleTargetDamage 5 costs the projectile 5.
	    		damage = Math.min(projCombatant.rangeDamage, proj.maxSingleTargetDamage);
	    	}
			
			// stunCount counts remaining stuns: with 2, the first stun leaves 1 and the second
			// reaches 0 and spends the projectile.
			if (proj.stunCount > 0) {
		    	proj.stunCount--;
		    	
		    	if (proj.stunCount == 0) {
		    		damage = projCombatant.health;
		    	}
			}
			
			CombatFunctions.instance().stunTarget(hitEntity, hitCombatant);
			break;
		case DAMAGE:
			triggerSystem.trigger("FriendlyFireDAMAGE");
			
	    	damage = Math.min(CombatFunctions.getBaseDamage(projCombatant, proj.damageType), proj.maxSingleTargetDamage);
	    	
	    	damage = CombatFunctions.instance().damageTarget(projCombatant, hitCombatant, proj.ownerSubFaction, hitEntity, proj.damageType, damage, proj.damageScale, hitPos);
	    	
			if (proj.stunCount > 0) {
		    	proj.stunCount--;
		    	
		    	if (proj.stunCount == 0) {
		    		damage = projCombatant.health;
		    	}
			}
			break;
		case DAMAGEANDSTUN:
			triggerSystem.trigger("FriendlyFireDAMAGEANDSTUN");
			
	    	damage = Math.min(CombatFunctions.getBaseDamage(projCombatant, proj.damageType), proj.maxSingleTargetDamage);
	    	
			CombatFunctions.instance().stunTarget(hitEntity, hitCombatant);
	    	damage = CombatFunctions.instance().damageTarget(projCombatant, hitCombatant, proj.ownerSubFaction, hitEntity, proj.damageType, damage, proj.damageScale, hitPos);
	    	
			if (proj.stunCount > 0) {
		    	proj.stunCount--;
		    	
		    	if (proj.stunCount == 0) {
		    		damage = projCombatant.health;
		    	}
			}
	    	
		}
    	return damage;
	}
	

	/** Called when a projectile hits a combatant.
	 * @return new damage amount
	 */
	private int hitTarget(Entity hitEntity, Combatant hitCombatant, Combatant projCombatant, Projectile proj, Vector2 hitPos) {
		int damage = 0;
		// Same-faction hits do nothing unless both are heroes of different sub-factions, which
		// goes to the PvP rules; otherwise 0 comes back and the projectile is not spent.
		if (hitCombatant.faction == projCombatant.faction) {
			if (projCombatant.faction == Faction.HEROES && proj.ownerSubFaction != hitCombatant.subFaction) {
				damage = hitPvPTarget(hitEntity, hitCombatant, projCombatant, proj, hitPos);
			}
		} else {
	    	// Base damage is capped per target by maxSingleTargetDamage before CombatFunctions
	    	// applies its own scaling and returns the final amount.
	    	int baseDamage = Math.min(CombatFunctions.getBaseDamage(projCombatant, proj.damageType), proj.maxSingleTargetDamage);
	    	damage = CombatFunctions.instance().damageTarget(projCombatant, hitCombatant, proj.ownerSubFaction, hitEntity, proj.damageType, baseDamage, proj.damageScale, hitPos);
	    	
			if (proj.stunCount > 0) {
				// Unlike the PvP path, enemies are stunned only while the projectile still has
				// stun charges.
				CombatFunctions.instance().stunTarget(hitEntity, hitCombatant);
				proj.stunCount--;
				
				if (proj.stunCount == 0) {
					damage = projCombatant.health;
				}
			}
		}
		return damage;
	}

	public void explode(Projectile proj, Combatant projectileCombatant, Vector2 center) {
		if (proj.explodeSound != null) {
	    	String soundFile = proj.explodeSound;
	    	String soundCategory;
			// ITEM, SCENERY and any other faction all fall back to the "level" sound category.
			switch (proj.ownerFaction) {
			case HEROES:
				soundCategory = "hero";
				break;
			case MONSTERS:
				soundCategory = "monsters";
				break;
			case ITEM:
				soundCategory = "level";
				break;
			case SCENERY:
				soundCategory = "level";
				break;
			default:
				soundCategory = "level";
				break;
			}
			
	    	SoundSystem.getInstance().playOneShot(soundCategory, soundFile);
		}
		
		// Knockback projectiles get an explosion wave; the rest only show the visual explosion.
		if (proj.knockback) {
			CombatFunctions.instance().createExplosionWave(center, proj.explosionRange);
		} else {
			CombatFunctions.instance().showExplosion(center);
		}
		
		
		// Only entities in ConditionSystem's active bag are candidates for blast damage.
		ConditionSystem condSystem = world.getSystem(ConditionSystem.class);
		ImmutableBag<Entity> bag = condSystem.getActives();
		
		// Comparing squared distances avoids a square root: range 3 gives 9, so a target at
		// distance 2 (squared 4) is hit.
		float explosionRadiusSq = proj.explosionRange * proj.explosionRange;
		for (int i=0; i < bag.size(); ++i) {
			Entity target = bag.get(i);
			Combatant targetCombatant = cm.getSafe(target);
			Physics targetPhys = pm.getSafe(target);
			
			// Other projectiles are skipped, so a blast never destroys or chains into nearby
			// shots.
			if (targetCombatant == null || targetPhys == null || targetCombatant.subFaction == SubFaction.PROJECTILE) {
				continue;
			}
			
			Vector2 pos = targetPhys.body.getPosition();
			float dist2 = pos.dst2(center);
			if (dist2 <= explosionRadiusSq) {
				// The hit position is null because area damage has no single impact point.
				hitTarget(target, targetCombatant, projectileCombatant, proj, null);
				
				if (proj.knockback) {
					// The push points from the blast centre toward the target, normalised and
					// scaled to a fixed strength of 12.
					Vector2 impulseVec = pos.cpy().sub(center).nor().scl(12);
					targetPhys.body.applyLinearImpulse(impulseVec, targetPhys.body.getWorldCenter(), true);

					Mobile mobile = mobilemapper.getSafe(target);
					if (mobile != null) {
						// Sets uncontrolledTime on the target's Mobile to 500, so the knockback is
						// not immediately overridden by its own movement.
						mobile.uncontrolledTime = 500;
					}
				}
			}
		}
	}

	@Override
	public void process(Entity e) {
		Projectile proj = projm.getSafe(e);
		Physics phys = pm.getSafe(e);
		Combatant combatant = cm.getSafe(e);
		
		// Projectiles already spent this frame are skipped so they cannot explode twice.
		if (combatant.health > 0) {
			Vector2 currentPos = phys.body.getPosition();
			// A negative rangeSquared means unlimited range; otherwise, with 400 the projectile
			// ends once it is 20 units from launchPos.
			if (proj.rangeSquared >= 0 && currentPos.dst2(proj.launchPos) >= proj.rangeSquared) {
				if (proj.explosionRange >= 1) {
					explode(proj, combatant, currentPos);
				} else {
			    	// Health still at maximum means this hero shot never dealt damage, so it
			    	// counts as a miss.
			    	if (combatant.health == combatant.maxHealth && combatant.faction == Faction.HEROES) {
						triggerSystem.trigger("PlayerShotMissed");
					}
				}
				combatant.health = 0;
				entityLifetimeManager.addForRemoval(e);
			}
		}
	}

	@Override
	public void beginContact(Contact contact) {
		if (!isPaused) {
			// Body user data holds the owning Entity; bodies without one yield null and are
			// treated as plain geometry.
			Entity e1 = (Entity)contact.getFixtureA().getBody().getUserData();
			Entity e2 = (Entity)contact.getFixtureB().getBody().getUserData();
			
			Projectile p1 = null;
			if (e1 != null) {
				p1 = projm.getSafe(e1);
			}
			
			Projectile p2 = null;
			if (e2 != null) {
				p2 = projm.getSafe(e2);
			}
			
			// If fixture A is a projectile it is handled and fixture B's projectile is ignored for
			// this contact; the p2 branch mirrors this with the roles swapped.
			if (p1 != null) {
				Combatant hitCombatant = null;
				Combatant projCombatant = cm.getSafe(e1);
				
				if (e2 != null) {
					hitCombatant = cm.getSafe(e2);
				}
				
				// A body with no entity counts as a wall; an entity without Physics or with a
				// sensor body does not block.
				if (hitCombatant == null) {		//we didn't hit a combatant, so consider this a wall hit if the body blocks
					boolean isBlocking = true;
					if (e2 != null) {
						Physics hitPhys = pm.getSafe(e2); 
						if (hitPhys == null || hitPhys.sensor) {
							isBlocking = false;
						}
					}
					
					// Projectiles with killedByWall false keep flying through blocking bodies.
					if (isBlocking && p1.killedByWall) {
						if (p1.explosionRange >= 1 && projCombatant.health > 0) {
							Physics phys = pm.getSafe(e1);
							Vector2 hitPosition = phys.body.getPosition();
							explode(p1, projCombatant, hitPosition);
						} else {
							if (projCombatant.health == projCombatant.maxHealth && projCombatant.faction == Faction.HEROES) {
								triggerSystem.trigger("PlayerShotMissed");
							}
						}
						
						projCombatant.health = 0;
						entityLifetimeManager.addForRemoval(e1);
					}
				} else if (projCombatant.health > 0 && hitCombatant.health > 0) {	
					// Hits on the owner's own faction and sub-faction are ignored entirely.
					if (hitCombatant.faction != p1.ownerFaction || hitCombatant.subFaction != p1.ownerSubFaction) {
						int damage = 0;
						if (p1.explosionRange >= 1) {
							boolean shouldExplode = false;
							if (projCombatant.faction != hitCombatant.faction) {
								shouldExplode = true;
							} else {
								//Friendly fire
								if (hitCombatant.faction == projCombatant.faction && projCombatant.faction == Faction.HEROES && p1.ownerSubFaction != hitCombatant.subFaction) {
									shouldExplode = true;
								}
							}
							
							if (shouldExplode) {
								Physics phys = pm.getSafe(e1);
								Vector2 hitPosition = phys.body.getPosition();
								explode(p1, projCombatant, hitPosition);
								
								// An exploding projectile spends all its health at once; the blast
								// applies the actual damage through explode.
								damage = projCombatant.health;
							}
						} else {
							Physics phys = pm.getSafe(e1);
							Vector2 hitPosition = phys.body.getPosition();
							damage = hitTarget(e2, hitCombatant, projCombatant, p1, hitPosition);
						}
						
						projCombatant.health -= damage;
						
						// Single-target projectiles are spent by any damaging hit; multi-target
						// ones keep their remaining health, e.g. 10 minus a 4-damage hit leaves 6
						// for later targets.
						if (!p1.multiTarget && damage > 0) {
							projCombatant.health = 0;
						}
						
						// Removal is queued rather than done here, and health also drops to zero
						// or below from the damage subtraction itself.
						if (projCombatant.health <= 0) {
							entityLifetimeManager.addForRemoval(e1);
						}
					}
				}
			} else if (p2 != null) {
				Combatant hitCombatant = null;
				Combatant projCombatant = cm.getSafe(e2);
				
				if (e1 != null) {
					 hitCombatant = cm.getSafe(e1);
				}
				
				if (hitCombatant == null) {		//we didn't hit a combatant, so consider this a wall hit if the body blocks
					boolean isBlocking = true;
					if (e1 != null) {
						Physics hitPhys = pm.getSafe(e1); 
						if (hitPhys == null || hitPhys.sensor) {
							isBlocking = false;
						}
					}
					
					if (isBlocking && p2.killedByWall) {
						if (p2.explosionRange >= 1 && projCombatant.health > 0) {
							Physics phys = pm.getSafe(e2);
							Vector2 hitPosition = phys.body.getPosition();
							explode(p2, projCombatant, hitPosition);
						} else {
							if (projCombatant.health == projCombatant.maxHealth && projCombatant.faction == Faction.HEROES) {
								triggerSystem.trigger("PlayerShotMissed");
							}
						}
						
						projCombatant.health = 0;
						entityLifetimeManager.addForRemoval(e2);
					}
				} else if (projCombatant.health > 0 && hitCombatant.health > 0) {
					if (hitCombatant.faction != p2.ownerFaction || hitCombatant.subFaction != p2.ownerSubFaction) {
						int damage = 0;

						if (p2.explosionRange >= 1) {
							boolean shouldExplode = false;
							if (projCombatant.faction != hitCombatant.faction) {
								shouldExplode = true;
							} else {
								//Friendly fire
								if (hitCombatant.faction == projCombatant.faction && projCombatant.faction == Faction.HEROES && p2.ownerSubFaction != hitCombatant.subFaction) {
									shouldExplode = true;
								}
							}
							
							if (shouldExplode) {
								Physics phys = pm.getSafe(e2);
								Vector2 hitPosition = phys.body.getPosition();
								explode(p2, projCombatant, hitPosition);
								damage = projCombatant.health;
							}
						} else {
							Physics phys = pm.getSafe(e2);
							Vector2 hitPosition = phys.body.getPosition();
							damage = hitTarget(e1, hitCombatant, projCombatant, p2, hitPosition);
						}
						
						projCombatant.health -= damage;
						
						if (!p2.multiTarget && damage > 0) {
							projCombatant.health = 0;
						}
						
						if (projCombatant.health <= 0) {
							entityLifetimeManager.addForRemoval(e2);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the start of a contact matters; the remaining listener callbacks are intentionally
	 * empty.
	 */
	@Override
	public void endContact(Contact contact) {
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}
	
	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void unpause() {
		isPaused = false;
	}
	
	@Override
	public boolean isPaused() {
		return isPaused;
	}
}
