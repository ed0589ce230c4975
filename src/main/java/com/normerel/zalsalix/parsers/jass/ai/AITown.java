/*
 * Holds one AI town: a fixed id and anchor position plus optional mine, hall and overlay units.
 * Gold is read from the overlay when set, otherwise from the mine, otherwise 0.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class AITown {

   private final int id;
   private final float x;
   private final float y;
   private CUnit mine;
   private CUnit hall;
   private CUnit overlay;

   public AITown(final int id, final float x, final float y, final CUnit mine) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.mine = mine;
   }

   /**
    * Once a hall is assigned, the center follows the hall's current position; getX and getY always
    * return the constructor anchor.
    */
   public float getCenterX() {
      return (hall != null) ? hall.getX() : x;
   }

   public float getCenterY() {
      return (hall != null) ? hall.getY() : y;
   }

   public int getGold() {
      return overlay != null ? overlay.getGold() : mine == null ? 0 : mine.getGold();
   }

   public CUnit getHall() {
      return hall;
   }

   public int getId() {
      return id;
   }

   public CUnit getMine() {
      return mine;
   }

   public CUnit getOverlay() {
      return overlay;
   }

   public float getX() {
      return x;
   }

   public float getY() {
      return y;
   }

   public void setHall(final CUnit hall) {
      this.hall = hall;
   }

   public void setMine(final CUnit mine) {
      this.mine = mine;
   }

   public void setOverlay(final CUnit overlay) {
      this.overlay = overlay;
   }
}
