/*
 * Draws and advances dialogue from GameScreen.getText over an inclusive range of indexes. With an
 * actor it shows a small rounded bubble above that actor; without one it shows a full-width box
 * with a portrait and a typewriter reveal. show sets the range and the mode, update advances
 * timing, paging and the open and close slides each tick, and draw renders from the same fields,
 * so both must run every frame. The screen box can create a secondBox and pass the speaking turn
 * back and forth through GameScreen.speechBubble and cursor. The typewriter state and the three
 * box sprites are static, so both boxes share them.
 */
import javax.microedition.lcdui.Graphics;

final class SpeechBubble {
   private Unit actor = null;
   private Sprite textRenderer = null;
   /**
    * A second screen box created by the main box. It is updated and drawn before its owner, so the
    * main box is drawn on top.
    */
   private SpeechBubble secondBox = null;
   private int delay = 0;
   /**
    * Counts update ticks up to delay and is clamped there, so a timed page turns once every delay
    * ticks.
    */
   private int frameCount = 0;
   /**
    * First wrapped line shown in the screen box. It moves in steps of 4.
    */
   private int scrollOffset = 0;
   /**
    * First wrapped line shown in the actor bubble. It moves in steps of 2.
    */
   private int bubbleScrollOffset = 0;
   private boolean open = false;
   /**
    * For the actor bubble, the width in pixels, from 0 to 120. For the screen box, the slide
    * position, from -67 (hidden) to 37 (fully in).
    */
   private int anim = 0;
   /**
    * Inclusive last text index. cursor is the furthest index handed out so far, and currentIndex
    * is the index on show.
    */
   private int lastIndex;
   private int cursor;
   private int currentIndex;
   private short[] lines = null;
   private short[] wrapped = null;
   private boolean active = false;
   /**
    * 0 puts the screen box at the top, and 260 puts it in the lower position. getText sets it from
    * the second character of '#' lines.
    */
   private int offsetY;
   /**
    * False while the other box holds the turn. A box in that state is dimmed, shows portrait frame
    * 0 and skips its timing.
    */
   private boolean speaking = true;
   /**
    * When set, the end of a slide-out reopens the box at reopenIndex instead of resetting it.
    */
   private boolean reopening = false;
   private int reopenIndex;
   private String speaker;
   private String prefix = "\\5";
   private static AnimatedSprite boxSprite = null;
   private static AnimatedSprite keyPromptSprite = null;
   private static AnimatedSprite portraitSprite = null;
   private static int maxWidth = 80;
   private static boolean typingDone = true;
   /**
    * Pixels revealed so far on the line being typed. typeLine counts the lines already finished,
    * and lineHeight is the row step set by resetTyping.
    */
   private static int typedWidth;
   private static int lineHeight;
   private static int typeLine = 0;
   private static int typeSpeed = 20;

   private void resetTyping() {
      // textRenderer must already be set, because the row step comes from its character width plus
      // its line height.
      typeLine = 0;
      lineHeight = this.textRenderer.getCharWidth() + this.textRenderer.getLineHeight();
      typedWidth = 0;
   }

   final void show(Unit speakingActor, Sprite renderer, int firstIndex, int endIndex, int frameDelay) {
      // reset clears the renderer and the text, so every field needed is set again below.
      this.reset();
      this.secondBox = null;
      this.actor = speakingActor;
      this.textRenderer = renderer;
      this.cursor = firstIndex;
      this.currentIndex = firstIndex;
      this.lastIndex = endIndex;
      // A delay of 0 or less makes the box wait for a key press. An actor bubble instead gets a
      // default of 30 ticks.
      if(frameDelay <= 0) {
         this.delay = 0;
      } else {
         this.delay = frameDelay;
      }

      this.frameCount = 0;
      this.scrollOffset = 0;
      this.bubbleScrollOffset = 0;
      this.open = true;
      // -67 is the hidden slide position for the screen box. The actor bubble replaces it with 0
      // so draw can grow its width.
      this.anim = -67;
      this.speaking = true;
      if(this.actor != null) {
         this.wrapped = this.textRenderer.wrapText(this.getText(), 40, 0);
         if(this.delay == 0) {
            this.delay = 30;
         }

         this.anim = 0;
      } else {
         // Clearing typingDone starts the typewriter for the new box.
         typingDone = false;
         this.resetTyping();
         this.offsetY = 0;
         this.reopening = false;
         boxSprite = null;
         // The sprites are created before getText below, because getText may switch portraitSprite's
         // animation.
         boxSprite = new AnimatedSprite(GameScreen.sprites[6], 0, 0);
         boxSprite.setAnimation(0, -1);
         int frameIndex = boxSprite.frame.addFrame(0, 0);
         boxSprite.frame.setImage(frameIndex);
         boxSprite.frame.setVisible(frameIndex);
         boxSprite.frame.setOffset(0, 0);
         boxSprite.frame.setScale(0, 0);
         keyPromptSprite = null;
         keyPromptSprite = new AnimatedSprite(GameScreen.sprites[6], 0, 0);
         keyPromptSprite.setAnimation(4, -1);
         portraitSprite = null;
         portraitSprite = new AnimatedSprite(GameScreen.sprites[6], 0, 0);
         portraitSprite.setAnimation(3, -1);
         // Screen text is first wrapped at 114 pixels. draw and update later wrap it again at 154
         // or 180.
         this.lines = this.textRenderer.wrapText(this.getText(), 114, 0);
         this.speaking = true;
         // A key-advanced box (delay 0) sets activeDialog.waitingForText. It is cleared again when the
         // bubble is torn down in update.
         if(this.delay == 0 && GameScreen.activeDialog != null) {
            GameScreen.activeDialog.waitingForText = true;
         }
      }

      this.active = true;
   }

   final void reset() {
      // After this, draw and update do nothing for this box. The static sprites and typewriter
      // state are left as they are.
      this.actor = null;
      this.textRenderer = null;
      this.wrapped = null;
      this.lines = null;
      this.active = false;
   }

   // Lines starting with '#' carry the box position, the portrait and an optional "speaker:" prefix.
   private String getText() {
      if(GameScreen.getText(this.currentIndex).startsWith("#")) {
         if(GameScreen.getText(this.currentIndex).charAt(1) == 48) {
            this.offsetY = 0;
         } else {
            this.offsetY = 260;
         }

         String body;
         int colon;
         switch(GameScreen.getText(this.currentIndex).charAt(2)) {
         case 48:
            portraitSprite.setAnimation(3, -1);
            break;
         case 49:
            portraitSprite.setAnimation(5, -1);
            break;
         case 50:
            portraitSprite.setAnimation(6, -1);
            break;
         case 51:
            portraitSprite.setAnimation(7, -1);
            break;
         case 52:
            portraitSprite.setAnimation(8, -1);
            break;
         case 53:
            portraitSprite.setAnimation(9, -1);
            break;
         case 54:
            portraitSprite.setAnimation(10, -1);
         }

         if((colon = (body = GameScreen.getText(this.currentIndex).substring(3)).indexOf(":")) > 0) {
            this.speaker = body.substring(0, colon);
         } else {
            this.speaker = null;
         }

         return body.substring(colon + 1).trim();
      } else {
         return GameScreen.getText(this.currentIndex).trim();
      }
   }

   final boolean isActive() {
      return this.active;
   }

   final boolean waitsForKeyPress() {
      // A delay of 0 or less means the box is advanced by key press.
      if(this.delay <= 0) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isSecondBox() {
      // True only for the object held as secondBox by the main bubble in GameScreen.speechBubble.
      if(this == GameScreen.speechBubble.secondBox) {
         return true;
      } else {
         return false;
      }
   }

   private void reopenAt(int nextIndex) {
      // Closing with reopening set makes update slide the box out and then back in at nextIndex.
      this.open = false;
      this.reopening = true;
      this.reopenIndex = nextIndex;
   }

   private void close() {
      // update then slides the box out. The main box resets itself and its secondBox; a secondBox
      // waits for the main box to reset it.
      this.open = false;
      this.reopening = false;
   }

   final void draw() {
      if(this.active) {
         if(this.secondBox != null) {
            this.secondBox.draw();
         }

         if(this.actor != null) {
            // The bubble is 120 by 50, centred on the actor's screen x and placed 62 pixels above
            // the actor's top bound on screen.
            int boxX = -60 + this.actor.screenX;
            this.actor.updateBounds(2);
            int boxY = this.actor.toScreenY(this.actor.bounds[1], true) - 62;
            int height;
            // While opening, draw itself grows the width by 20 each frame. Height is anim * 50 /
            // 120, so at anim 60 the box is 60 by 25, shifted (120 - 60) >> 1 = 30 pixels right
            // and aligned to the bottom edge.
            if(this.open && this.anim < 120) {
               this.anim += 20;
               if(this.anim >= 120) {
                  this.anim = 120;
               }

               MathUtil.setAlphaMode(-1);
               height = this.anim * 50 / 120;
               MathUtil.fillRoundRect(boxX + (120 - this.anim >> 1), boxY + 50 - height, this.anim, height, 20, 15);
               MathUtil.setAlphaMode(0);
               MathUtil.drawRoundRect(boxX + (120 - this.anim >> 1), boxY + 50 - height, this.anim, height, 20, 15);
            } else if(!this.open) {
               // While closing, the width shrinks by 20 each frame until it reaches 0, and the
               // bubble resets on the next draw.
               if(this.anim > 0) {
                  this.anim -= 20;
                  if(this.anim < 0) {
                     this.anim = 0;
                     this.reset();
                     return;
                  }

                  MathUtil.setAlphaMode(-1);
                  height = this.anim * 50 / 120;
                  MathUtil.fillRoundRect(boxX + (120 - this.anim >> 1), boxY + 50 - height, this.anim, height, 20, 15);
                  MathUtil.setAlphaMode(0);
                  MathUtil.drawRoundRect(boxX + (120 - this.anim >> 1), boxY + 50 - height, this.anim, height, 20, 15);
               } else {
                  this.reset();
               }
            } else {
               MathUtil.setAlphaMode(-1);
               MathUtil.fillRoundRect(boxX, boxY, 120, 50, 20, 15);
               MathUtil.setAlphaMode(0);
               MathUtil.drawRoundRect(boxX, boxY, 120, 50, 20, 15);
               // The tail triangle runs from the centre of the bubble's bottom edge to the actor's
               // x, 12 pixels below.
               boxY += 50;
               boxX += 60;
               int tipX = this.actor.screenX;
               MathUtil.setAlphaMode(-1);
               MathUtil.fillTriangle(boxX, boxY, boxX + 12, boxY, tipX, boxY + 12);
               MathUtil.setAlphaMode(0);
               MathUtil.drawLine(boxX, boxY, tipX, boxY + 12);
               MathUtil.drawLine(boxX + 12, boxY, tipX, boxY + 12);
               // The text is wrapped again every frame at 40 pixels, and two lines are shown
               // starting at bubbleScrollOffset.
               this.wrapped = this.textRenderer.wrapText(this.prefix + this.getText(), 40, 0);
               this.textRenderer.drawWrapped(MathUtil.graphics, this.prefix + this.getText(), this.wrapped, boxX, boxY - 25, this.bubbleScrollOffset, 2, 3);
            }

         } else {
            // With no portrait (animation id -1), text wraps at 180 pixels instead of 154 and
            // starts at x 10 instead of 76.
            int wrapWidth = 154;
            if(portraitSprite.getAnimId() == -1) {
               wrapWidth = 180;
            }

            this.lines = this.textRenderer.wrapText(this.prefix + this.getText(), wrapWidth, 0);
            if(this.offsetY == 0) {
               boxSprite.setPosition(120, this.anim + this.offsetY);
               portraitSprite.setPosition(0, this.anim - 40 + this.offsetY);
               keyPromptSprite.setPosition(228, 67 + this.offsetY);
            } else {
               // The lower box slides upward: at anim 37 its y is 37 - 37 + 260 = 260, and at -67
               // it is 364.
               boxSprite.setPosition(120, 37 - this.anim + this.offsetY);
               portraitSprite.setPosition(0, 37 - this.anim - 40 + this.offsetY);
               keyPromptSprite.setPosition(228, 67 - this.anim + this.offsetY);
            }

            boxSprite.draw();
            if(!this.speaking) {
               portraitSprite.setFrame(0);
            }

            portraitSprite.draw();
            if(this.speaker != null) {
               this.textRenderer.setFont(5);
               Sprite renderer = this.textRenderer;
               Graphics graphics = MathUtil.graphics;
               String name = this.speaker;
               int nameY = portraitSprite.frameX + 60;
               renderer.drawString(graphics, name, 5, nameY + 5, 20);
            }

            // Text is drawn only once the box has fully slid in.
            if(this.anim < 37) {
               return;
            }

            int textX = 76;
            if(portraitSprite.getAnimId() == -1) {
               textX = 10;
            }

            // Fully in, the top box puts its text at y 6 and the lower box at 6 - 37 + 260 = 229.
            int textY = 6 + (this.offsetY == 0?37:0) - this.anim + this.offsetY;
            boolean dimmed = !this.speaking;
            int clipX = MathUtil.graphics.getClipX();
            int clipY = MathUtil.graphics.getClipY();
            int clipWidth = MathUtil.graphics.getClipWidth();
            int clipHeight = MathUtil.graphics.getClipHeight();
            int typeY = textY + typeLine * (this.textRenderer.getCharWidth() + this.textRenderer.getLineHeight());
            // A dimmed box, or one whose typing is done, shows the full 4-line page at once.
            if(dimmed || typingDone) {
               this.textRenderer.drawWrapped(MathUtil.graphics, this.prefix + this.getText(), this.lines, textX, textY, this.scrollOffset, 4, 20);
            } else {
               // typewriter effect: finished lines in full, the current line clipped to the typed width
               if(typeLine > 0) {
                  // Lines the typewriter has finished are drawn in full. The line being typed is
                  // clipped to typedWidth pixels wide.
                  this.textRenderer.drawWrapped(MathUtil.graphics, this.prefix + this.getText(), this.lines, textX, textY, this.scrollOffset, typeLine, 20);
               }

               // Example: on typeLine 1 with typedWidth 40, only the first 40 pixels of the second
               // line show, starting 2 pixels left of textX.
               MathUtil.graphics.setClip(textX - 2, typeY, typedWidth, lineHeight);
               this.textRenderer.drawWrapped(MathUtil.graphics, this.prefix + this.getText(), this.lines, textX, typeY, this.scrollOffset + typeLine, 1, 20);
               int edgeX;
               if((edgeX = textX + typedWidth - maxWidth) > textX) {
                  MathUtil.graphics.setClip(edgeX, typeY, maxWidth, lineHeight);
               }

               MathUtil.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // The key prompt shows only on a speaking box that waits for a key.
            if(this.delay <= 0 && this.speaking) {
               keyPromptSprite.draw();
            }

            if(!this.speaking) {
               // A box that is not speaking gets a 240 by 76 fill in this colour over its area.
               MathUtil.setColor(-1610612736);
               if(this.offsetY == 0) {
                  MathUtil.fillBox(MathUtil.graphics, 0, 0, 240, 76);
               } else {
                  MathUtil.fillBox(MathUtil.graphics, 0, this.offsetY - this.anim, 240, 76);
               }
            }

         }
      }
   }

   final void update() {
      // The secondBox updates first, so its turn changes are seen by the owner in the same tick.
      if(this.active) {
         if(this.secondBox != null) {
            this.secondBox.update();
         }

         // A box that is not speaking resumes once its secondBox stops speaking. Otherwise it waits while open.
         if(!this.speaking && !this.reopening) {
            if(this.secondBox != null && !this.secondBox.speaking) {
               this.speaking = true;
            } else if(this.open) {
               return;
            }
         }

         if(this.actor != null) {
            // Bubble timing runs only while the bubble is fully grown, or after its close has
            // finished. draw animates the growing and shrinking.
            if(!this.open || this.anim >= 120) {
               if(this.open || this.anim <= 0) {
                  if(++this.frameCount > this.delay) {
                     this.frameCount = this.delay;
                  }

                  if(this.frameCount == this.delay) {
                     this.wrapped = this.textRenderer.wrapText(this.getText(), 40, 0);
                     // wrapped[0] is used as the line count. The bubble scrolls two lines at a
                     // time, then moves to the next text index, then closes so draw shrinks
                     // it.
                     if(this.bubbleScrollOffset + 2 < this.wrapped[0]) {
                        this.bubbleScrollOffset += 2;
                        this.frameCount = 0;
                     } else if(this.currentIndex < this.lastIndex) {
                        ++this.currentIndex;
                        this.bubbleScrollOffset = 0;
                        this.frameCount = 0;
                        this.wrapped = this.textRenderer.wrapText(this.getText(), 40, 0);
                     } else {
                        this.open = false;
                     }
                  }

               }
            }
         } else {
            boxSprite.update(MathUtil.frameSkip);
            portraitSprite.update(MathUtil.frameSkip);
            keyPromptSprite.update(MathUtil.frameSkip);
            // The box slides 12 per tick: from -67 it reaches 37 on the ninth tick, and from 37 it
            // passes -67 after nine ticks, then reopens or resets on the next.
            if(this.open && this.anim < 37) {
               this.anim += 12;
               if(this.anim >= 37) {
                  this.anim = 37;
               }

            } else if(!this.open) {
               if(this.anim > -67) {
                  this.anim -= 12;
               } else if(this.reopening) {
                  // A reopened box starts at slide position 0, not -67, and keeps its secondBox.
                  this.anim = 0;
                  this.open = true;
                  this.currentIndex = this.reopenIndex;
                  this.scrollOffset = 0;
                  this.frameCount = 0;
               } else if(!this.isSecondBox()) {
                  this.reset();
                  if(this.secondBox != null) {
                     this.secondBox.reset();
                  }

                  this.secondBox = null;
                  // Clears the waitingForText set by show for a key-advanced box.
                  if(this.delay == 0 && GameScreen.activeDialog != null) {
                     GameScreen.activeDialog.waitingForText = false;
                  }
               }
            } else {
               if(++this.frameCount > this.delay) {
                  this.frameCount = this.delay;
               }

               // The typewriter advances 20 pixels per update. About 6 updates finish a 114-pixel
               // line, and after 4 lines it sets typingDone and shows the page in full.
               if(!typingDone && (typedWidth += typeSpeed) > 114) {
                  ++typeLine;
                  typedWidth = 0;
                  if(typeLine > 3) {
                     typingDone = true;
                     this.resetTyping();
                  }
               }

               // A page turns when the timed delay has passed, or, for a key-advanced box, when
               // isJustPressed(16416) is true.
               if(this.delay > 0 && this.frameCount == this.delay || this.delay <= 0 && GameScreen.isJustPressed(16416)) {
                  if(this.delay <= 0) {
                     GameScreen.playSoundEffect(32);
                  }

                  int wrapWidth = 154;
                  if(portraitSprite.getAnimId() == -1) {
                     wrapWidth = 180;
                  }

                  // The typewriter restarts on every page turn. Example: with lines[0] at 9,
                  // scrollOffset goes 0, 4, 8, and then the box moves to the next index.
                  this.lines = this.textRenderer.wrapText(this.prefix + this.getText(), wrapWidth, 0);
                  typingDone = false;
                  this.resetTyping();
                  if(this.scrollOffset + 4 < this.lines[0]) {
                     this.scrollOffset += 4;
                     this.frameCount = 0;
                  } else if(this.currentIndex < this.lastIndex && this.cursor < this.lastIndex) {
                     if(this.cursor < this.currentIndex) {
                        this.cursor = this.currentIndex;
                     }

                     ++this.cursor;
                     // The main bubble owns lower-box lines ('#' with a non-'0' second character).
                     // Any other line goes back to speechBubble, which reopens if the portrait
                     // digit changed.
                     if(this.isSecondBox()) {
                        if(GameScreen.getText(this.cursor).startsWith("#") && GameScreen.getText(this.cursor).charAt(1) != 48) {
                           ++this.currentIndex;
                           this.scrollOffset = 0;
                           this.frameCount = 0;
                           this.lines = this.textRenderer.wrapText(this.getText(), 114, 0);
                        } else {
                           this.speaking = false;
                           GameScreen.speechBubble.speaking = true;
                           // The portrait digit (third character) of the next line is compared
                           // with the main box's current line. If it differs, the main box slides
                           // out and reopens at cursor; otherwise it just jumps to cursor.
                           if(GameScreen.getText(this.cursor).charAt(2) != GameScreen.getText(GameScreen.speechBubble.currentIndex).charAt(2)) {
                              GameScreen.speechBubble.reopenAt(this.cursor);
                           } else {
                              GameScreen.speechBubble.currentIndex = this.cursor;
                           }
                        }
                     } else if(GameScreen.getText(this.cursor).startsWith("#")) {
                        // A '#' line whose position character is not '0' goes to the secondBox,
                        // which is created on first use with the same renderer, range and delay.
                        // The main box then stops speaking.
                        if(GameScreen.getText(this.cursor).charAt(1) != 48) {
                           if(this.secondBox == null) {
                              this.secondBox = new SpeechBubble();
                              this.secondBox.show(null, this.textRenderer, this.cursor, this.lastIndex, this.delay);
                           } else {
                              this.secondBox.speaking = true;
                              if(GameScreen.getText(this.cursor).charAt(2) != GameScreen.getText(this.cursor - 1).charAt(2)) {
                                 this.secondBox.reopenAt(this.cursor);
                                 this.speaking = false;
                                 return;
                              }

                              this.secondBox.currentIndex = this.cursor;
                           }

                           this.speaking = false;
                           return;
                        }

                        // A '#' line at position '0' gives the turn back to the main box and
                        // quiets the secondBox.
                        if(this.secondBox != null) {
                           this.speaking = true;
                           this.secondBox.speaking = false;
                        }

                        // If the portrait digit differs from the previous line's, the main box
                        // slides out and reopens at cursor instead of changing text in place.
                        if(GameScreen.getText(this.cursor).charAt(2) != GameScreen.getText(this.cursor - 1).charAt(2)) {
                           this.speaking = true;
                           this.reopenAt(this.cursor);
                           return;
                        }

                        ++this.currentIndex;
                        this.scrollOffset = 0;
                        this.frameCount = 0;
                        this.lines = this.textRenderer.wrapText(this.getText(), 114, 0);
                        return;
                     } else {
                        ++this.currentIndex;
                        this.scrollOffset = 0;
                        this.frameCount = 0;
                        this.lines = this.textRenderer.wrapText(this.getText(), 114, 0);
                     }
                  } else if(this.isSecondBox()) {
                     this.close();
                     GameScreen.speechBubble.close();
                  } else {
                     this.close();
                     if(this.secondBox != null) {
                        this.secondBox.close();
                     }
                  }
               }

            }
         }
      }
   }
}
