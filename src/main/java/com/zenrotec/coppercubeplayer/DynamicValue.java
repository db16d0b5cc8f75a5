/*
 * Holds a named value that can be a string, int or float, and converts between these forms on
 * request. getValue finds values by case-insensitive name in a static list. Names of the form
 * #node.property or #system.property are instead read live from components of a scene node or from
 * the sound manager, and applyValue writes such a value back the same way. Plain named values are
 * added to the static list only when the caller asks getValue to create them.
 */
package com.zenrotec.coppercubeplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class DynamicValue {
   /**
    * Tag for the active payload: 0 is string, 1 is int and 2 is float. The setters switch it and
    * the converters branch on it.
    */
   private int type;
   private String stringValue;
   private int intValue;
   private float floatValue;
   private String name;
   /**
    * Shared by every caller; entries are only appended, never removed.
    */
   private static ArrayList cache = new ArrayList();

   /**
    * Needs '#' first, a '.' separator and a non-empty part after it. The text in
    * between is a node name looked up with findNode, except "system", which gives a null target.
    * Anything else, an empty string or a null manager yields null.
    */
   private static NamedTarget parseReference(String expression, SceneManager who) {
      if(expression.length() != 0 && who != null) {
         if(expression.charAt(0) != '#') {
            return null;
         } else {
            int dot = expression.indexOf('.');
            if(dot == -1) {
               return null;
            } else {
               String targetParam = expression.substring(dot + 1, expression.length());
               if(targetParam.length() == 0) {
                  return null;
               } else {
                  String objectName = expression.substring(1, dot);
                  SceneNode sn = null;
                  if(!objectName.equals("system")) {
                     sn = who.findNode(objectName);
                     if(sn == null) {
                        return null;
                     }
                  }

                  NamedTarget nt = new NamedTarget();
                  nt.target = sn;
                  nt.name = targetParam;
                  return nt;
               }
            }
         }
      } else {
         return null;
      }
   }

   /**
    * A null name gives null. A cache hit wins first. Otherwise a parseable reference builds a
    * fresh, uncached value from the current component state. Only a name that is neither cached
    * nor a resolvable reference is created and cached, and only when create is true.
    */
   public static DynamicValue getValue(String name, boolean create, SceneManager who) {
      DynamicValue dv = null;
      if(name != null) {
         String lowerName = name.toLowerCase();

         // Case-insensitive scan, so a request for "SCORE" returns an entry stored as "score".
         for(int i = 0; i < cache.size(); ++i) {
            dv = (DynamicValue)cache.get(i);
            if(dv != null && dv.name.toLowerCase().equals(lowerName)) {
               return dv;
            }
         }

         NamedTarget nt = parseReference(name, who);
         dv = null;
         if(nt != null) {
            SceneNode sn = nt.target;
            dv = new DynamicValue();
            dv.name = name;
            // Starts as int 0, which the caller sees when the node lacks the needed component or
            // the property name is none of the handled ones.
            dv.setInt(0);
            if(nt.name.equals("health") && sn != null) {
               EnemyAi eai = (EnemyAi)sn.getComponent(EnemyAi.class);
               if(eai != null) {
                  dv.setInt(eai.health);
               }
            } else if(nt.name.equals("movementspeed") && sn != null) {
               EnemyAi eai = (EnemyAi)sn.getComponent(EnemyAi.class);
               KeyboardMover km = (KeyboardMover)sn.getComponent(KeyboardMover.class);
               FirstPersonController fpsc = (FirstPersonController)sn.getComponent(FirstPersonController.class);
               if(fpsc != null) {
                  dv.setFloat(fpsc.moveSpeed);
               } else if(km != null) {
                  dv.setFloat(km.walkSpeed);
               } else if(eai != null) {
                  dv.setFloat(eai.moveSpeed);
               }
            } else if(nt.name.equals("damage") && sn != null) {
               PlaceObjectAction poa = (PlaceObjectAction)sn.getComponentOfType(PlaceObjectAction.class);
               if(poa != null) {
                  dv.setInt(poa.damage);
               }
            } else if(nt.name.equals("colsmalldistance") && sn != null) {
               PhysicsAnimator pa = (PhysicsAnimator)sn.getComponent(PhysicsAnimator.class);
               if(pa != null) {
                  dv.setFloat(pa.stepTime);
               }
            } else if(nt.name.equals("soundvolume")) {
               SoundManager sm = SoundManager.getInstance();
               if(sm != null) {
                  dv.setFloat(100.0F * sm.getVolume());
               }
            }
         }

         // Reached only when the name is not a reference or its node was not found. For example,
         // "#missing.health" with create true becomes an ordinary cached value under that exact
         // name.
         if(dv == null) {
            if(!create) {
               return null;
            }

            dv = new DynamicValue();
            dv.name = name;
            cache.add(dv);
         }

         return dv;
      } else {
         return null;
      }
   }

   /**
    * Writes a reference-backed value into its component; names that do not parse are ignored.
    * Property names are matched case-sensitively.
    */
   public static void applyValue(DynamicValue dv, SceneManager who) {
      NamedTarget nt = parseReference(dv.name, who);
      if(nt != null) {
         SceneNode sn = nt.target;
         if(nt.name.equals("health") && sn != null) {
            EnemyAi eai = (EnemyAi)sn.getComponent(EnemyAi.class);
            if(eai != null) {
               // Lowering health goes through applyDamage with the node itself as source, while
               // raising or keeping it is a direct assignment. With health 100, a value of 70
               // deals 30 damage and a value of 120 sets health to 120.
               int actualDamage = eai.health - dv.toInt();
               if(actualDamage > 0) {
                  eai.applyDamage(actualDamage, nt.target);
               } else {
                  eai.health = dv.toInt();
               }
            }
         } else if(nt.name.equals("movementspeed") && sn != null) {
            EnemyAi eai = (EnemyAi)sn.getComponent(EnemyAi.class);
            KeyboardMover km = (KeyboardMover)sn.getComponent(KeyboardMover.class);
            FirstPersonController fpsc = (FirstPersonController)sn.getComponent(FirstPersonController.class);
            if(fpsc != null) {
               fpsc.moveSpeed = dv.toFloat();
            } else if(km != null) {
               km.walkSpeed = dv.toFloat();
            } else if(eai != null) {
               eai.moveSpeed = dv.toFloat();
            }
         } else if(nt.name.equals("damage") && sn != null) {
            PlaceObjectAction poa = (PlaceObjectAction)sn.getComponentOfType(PlaceObjectAction.class);
            if(poa != null) {
               poa.damage = dv.toInt();
            }
         } else if(nt.name.equals("colsmalldistance") && sn != null) {
            PhysicsAnimator pa = (PhysicsAnimator)sn.getComponent(PhysicsAnimator.class);
            if(pa != null) {
               pa.stepTime = dv.toFloat();
               // Marks the step time as explicitly set, in addition to storing it.
               pa.customStepTime = true;
            }
         } else if(nt.name.equals("soundvolume")) {
            SoundManager sm = SoundManager.getInstance();
            if(sm != null) {
               // Converts percent back to the manager's scale: 50 becomes 0.5.
               sm.setVolume(dv.toFloat() / 100.0F);
            }
         }
      }

   }

   public final void setString(String value) {
      this.type = 0;
      this.stringValue = value;
   }

   public final void setInt(int value) {
      this.type = 1;
      this.intValue = value;
   }

   public final void setFloat(float value) {
      this.type = 2;
      this.floatValue = value;
   }

   public final boolean isString() {
      return this.type == 0;
   }

   public final boolean isInt() {
      return this.type == 1;
   }

   public final boolean isFloat() {
      return this.type == 2;
   }

   public final String getName() {
      return this.name;
   }

   /**
    * Copies the type and all payloads but keeps this value's own name; a null source changes
    * nothing.
    */
   public final void copyFrom(DynamicValue other) {
      if(other != null) {
         this.type = other.type;
         this.stringValue = other.stringValue;
         this.intValue = other.intValue;
         this.floatValue = other.floatValue;
      }
   }

   public final String toText() {
      String temp = "";
      switch(this.type) {
      case 0:
         if(this.stringValue == null) {
            temp = "";
         } else {
            temp = this.stringValue;
         }
         break;
      case 1:
         temp = Integer.toString(this.intValue);
         break;
      case 2:
         // Whole floats print without decimals and others with up to six fraction digits: 3.0
         // gives "3" and 2.5 gives "2.5".
         if(this.floatValue % 1.0F == 0.0D) {
            temp = Integer.toString((int)this.floatValue);
         } else {
            temp = (new DecimalFormat("0.######")).format(this.floatValue);
         }
      }

      return temp;
   }

   public final int toInt() {
      int temp = 0;
      switch(this.type) {
      case 0:
         try {
            // The string must be a whole integer: "3.7" stored as a string yields 0, while the
            // float 3.7 in case 2 truncates to 3.
            temp = Integer.parseInt(this.stringValue);
         } catch (Exception e) {
            // not a number: stays 0
         }
         break;
      case 1:
         temp = this.intValue;
         break;
      case 2:
         temp = (int)this.floatValue;
      }

      return temp;
   }

   public final float toFloat() {
      float temp = 0.0F;
      switch(this.type) {
      case 0:
         try {
            // Unparseable or null strings fall back to 0.
            temp = Float.parseFloat(this.stringValue);
         } catch (Exception e) {
            // not a number: stays 0
         }
         break;
      case 1:
         temp = this.intValue;
         break;
      case 2:
         temp = this.floatValue;
      }

      return temp;
   }
}
