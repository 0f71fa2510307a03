/*
 * Applies campaign-map consequences to a CampaignScreen. The event handlers for each front (Greek,
 * German, Italian, Ukrainian, French) set a region's state to 0 and remove it, rewire tasks with
 * addTask and unlockTask, and point newly exposed regions at the event id that will clear them
 * through setRegionLevel. checkRegionEvents plays the enemy side: each active offensive seizes the
 * first region still at 0 in a fixed order and stamps it with that front's own code. Front flags
 * set by the handlers become offensive flags only on a later checkRegionEvents call. Some wins
 * grant a prize chosen by a stored variant, and small arcsin and arccos helpers close the file.
 */
package unnamed;

import pl.ctsms.wojna.M;

/**
 * Keeps no state besides the screen reference. Every method reads and writes the screen's
 * regionStates array, its front and offensive flags, variant and tasks, and also the static
 * CampaignScreen.regionStatus, PlayerProgress.currentRank and M.progress. The order of calls
 * against one screen therefore decides the outcome.
 */
public final class RegionEventHandler {
    /**
     * All of the campaign state this class changes lives here. The field is public and not final,
     * so whichever screen it holds at call time is the one that gets mutated.
     */
    public CampaignScreen game;

    /**
     * Only stores the screen. Nothing is read from it until a handler or checkRegionEvents runs.
     */
    public RegionEventHandler(CampaignScreen screen) {
        this.game = screen;
    }

    /**
     * Runs all five fronts in turn: Finnish, Greek, German, Italian, then French. eventId is the
     * event just resolved. A front whose own handler range contains eventId skips its attack for
     * this call, so winning a battle on a front spares that front's counterattack on the same
     * call. Other fronts are not affected by the range and may still attack.
     */
    public final void checkRegionEvents(int eventId) {
        // These unlock calls run on every call while the Finnish offensive is on. They come before
        // the range test, so they run even when eventId lies in 20–25 and no region is taken.
        if (this.game.finnishOffensive) {
            this.game.unlockTask(3, 2);
            this.game.unlockTask(2, 0);
            this.game.unlockTask(2, 4);
            this.game.unlockTask(2, 5);
            this.game.unlockTask(5, 9);
            this.game.unlockTask(5, 4);
            // Ids 20 through 25 form the Finnish range, and the levels set below (20 to 24) fall
            // inside it. For example, eventId 22 skips the attack, while 19 or 26 lets it run.
            if (eventId < 20 || eventId > 25) {
                // At most one region falls per call. The chain tests regions 2, 0, 5, 9 and 4 in
                // that order and takes the first whose state is 0. If none is 0, nothing changes
                // and no message is queued.
                if (this.game.regionStates[2] == 0) {
                    this.game.unlockTask(2, 3);
                    this.game.removeRegion(3);
                    // 18 is the code the Finnish offensive stamps on each region it takes; the
                    // other fronts use 9, 1, 4 and 3. A state of 0 is the only value any offensive
                    // here will overwrite.
                    this.game.regionStates[2] = 18;
                    this.game.addTask(3, 2);
                    // The retake task from region 5 and level 24 for region 2 are wired only when
                    // region 5 is also 0. If region 5 holds another value, region 2 is taken with
                    // no level set on it.
                    if (this.game.regionStates[5] == 0) {
                        this.game.addTask(5, 2);
                        this.game.setRegionLevel(2, 24);
                    }

                    // The same text is queued for every region in this chain, so the message does
                    // not say which region was lost.
                    this.game.addMessage("Finns held a powerful attack in the east and took away our region! Zaanaga\u00bfuj in action on this front.", (byte)0);
                } else if (this.game.regionStates[0] == 0) {
                    this.game.regionStates[0] = 18;
                    this.game.addTask(3, 0);
                    // Region 0 gets a retake link from 4 and level 21 only while region 4 is still
                    // 0, mirroring the test made for region 2.
                    if (this.game.regionStates[4] == 0) {
                        this.game.addTask(4, 0);
                        this.game.setRegionLevel(0, 21);
                    }

                    this.game.addMessage("Finns held a powerful attack in the east and took away our region! Zaanaga\u00bfuj in action on this front.", (byte)0);
                } else if (this.game.regionStates[5] == 0) {
                    // Taking region 5 removes region 2 and undoes the 5-to-2 task that the region
                    // 2 capture may have added. It then opens tasks from 2 and 8 and sets level 23
                    // unconditionally.
                    this.game.regionStates[5] = 18;
                    this.game.addTask(2, 5);
                    this.game.unlockTask(5, 2);
                    this.game.removeRegion(2);
                    this.game.addTask(8, 5);
                    this.game.setRegionLevel(5, 23);
                    this.game.addMessage("Finns held a powerful attack in the east and took away our region! Zaanaga\u00bfuj in action on this front.", (byte)0);
                } else if (this.game.regionStates[9] == 0) {
                    this.game.regionStates[9] = 18;
                    this.game.addTask(5, 9);
                    this.game.addTask(10, 9);
                    this.game.setRegionLevel(9, 22);
                    this.game.addMessage("Finns held a powerful attack in the east and took away our region! Zaanaga\u00bfuj in action on this front.", (byte)0);
                } else if (this.game.regionStates[4] == 0) {
                    this.game.regionStates[4] = 18;
                    this.game.unlockTask(4, 0);
                    this.game.removeRegion(0);
                    this.game.addTask(5, 4);
                    this.game.addTask(8, 4);
                    this.game.setRegionLevel(4, 20);
                    this.game.addMessage("Finns held a powerful attack in the east and took away our region! Zaanaga\u00bfuj in action on this front.", (byte)0);
                }
            }
        } else {
            // While an offensive is off, the front flag is copied in. An offensive therefore
            // starts one call after its front flag is set, because the copying call does not
            // attack. For example, onGreekEvent(26) sets greekFront; the next checkRegionEvents
            // sets greekOffensive, and only the call after that can seize a region.
            this.game.finnishOffensive = this.game.finnishFront;
        }

        // The Greek offensive has the same shape as the Finnish one. Its own range is 27–31, its
        // code is 9, and its order is 20, 19, 21, 18.
        if (this.game.greekOffensive) {
            this.game.unlockTask(22, 20);
            this.game.unlockTask(20, 21);
            this.game.unlockTask(22, 19);
            this.game.unlockTask(19, 18);
            // Ids 27 to 31 are the Greek cases of onGreekEvent. The four unlock calls above still
            // run for those ids.
            if (eventId < 27 || eventId > 31) {
                // Region 20 comes first. Taking it removes region 22, and only if region 21 is
                // also 0 does it add a task from 21 and set region 20 to level 30. Case 30 of
                // onGreekEvent is the one that sets region 20 back to 0.
                if (this.game.regionStates[20] == 0) {
                    this.game.removeRegion(22);
                    this.game.unlockTask(20, 22);
                    this.game.regionStates[20] = 9;
                    this.game.addTask(22, 20);
                    if (this.game.regionStates[21] == 0) {
                        this.game.addTask(21, 20);
                        this.game.setRegionLevel(20, 30);
                    }

                    this.game.addMessage("The Greeks held a powerful attack in the south and took away our region! Engage in August in action on this front.", (byte)0);
                } else if (this.game.regionStates[19] == 0) {
                    // Region 19 is linked back at level 28, the case that clears it, only while
                    // region 18 is still 0.
                    this.game.regionStates[19] = 9;
                    this.game.addTask(22, 19);
                    if (this.game.regionStates[18] == 0) {
                        this.game.addTask(18, 19);
                        this.game.setRegionLevel(19, 28);
                    }

                    this.game.addMessage("The Greeks held a powerful attack in the south and took away our region! Engage in August in action on this front.", (byte)0);
                } else if (this.game.regionStates[21] == 0) {
                    // Taking region 21 removes region 20 beside it. The retake link at level 29 is
                    // added only while region 30 is still 0.
                    this.game.removeRegion(20);
                    this.game.unlockTask(21, 20);
                    this.game.regionStates[21] = 9;
                    this.game.addTask(20, 21);
                    if (this.game.regionStates[30] == 0) {
                        this.game.addTask(30, 21);
                        this.game.setRegionLevel(21, 29);
                    }

                    this.game.addMessage("The Greeks held a powerful attack in the south and took away our region! Engage in August in action on this front.", (byte)0);
                } else if (this.game.regionStates[18] == 0) {
                    // Region 18 is the last Greek target. It gets level 27, matching case 27,
                    // again only while region 30 is 0.
                    this.game.removeRegion(19);
                    this.game.unlockTask(18, 19);
                    this.game.regionStates[18] = 9;
                    this.game.addTask(19, 18);
                    if (this.game.regionStates[30] == 0) {
                        this.game.addTask(30, 18);
                        this.game.setRegionLevel(18, 27);
                    }

                    this.game.addMessage("The Greeks held a powerful attack in the south and took away our region! Engage in August in action on this front.", (byte)0);
                }
            }
        } else {
            // Same one-call delay as the Finnish flag. greekFront is set by case 26 of
            // onGreekEvent.
            this.game.greekOffensive = this.game.greekFront;
        }

        // The German offensive uses range 32–38 and code 1, and tries region 28, then region 26.
        // Unlike the Greek chain, each capture opens its retake tasks and sets its level without
        // any further test.
        if (this.game.germanOffensive) {
            this.game.unlockTask(31, 28);
            this.game.unlockTask(28, 26);
            if (eventId < 32 || eventId > 38) {
                // Region 28 is tried first. Its level 37 is the onGermanEvent case that clears
                // region 28, and the neighbouring region 31 is removed.
                if (this.game.regionStates[28] == 0) {
                    this.game.removeRegion(31);
                    this.game.unlockTask(28, 31);
                    this.game.regionStates[28] = 1;
                    this.game.addTask(31, 28);
                    this.game.addTask(26, 28);
                    this.game.setRegionLevel(28, 37);
                    this.game.addMessage("The German army defeated our forces and our region received! Greater efforts in the fight against the Germans!", (byte)0);
                } else if (this.game.regionStates[26] == 0) {
                    // Region 26 can fall only once region 28 is no longer 0. Level 36 pairs it
                    // with case 36, which sets region 28 back to level 37.
                    this.game.removeRegion(28);
                    this.game.unlockTask(26, 28);
                    this.game.regionStates[26] = 1;
                    this.game.addTask(28, 26);
                    this.game.addTask(25, 26);
                    this.game.setRegionLevel(26, 36);
                    this.game.addMessage("The German army defeated our forces and our region received! Greater efforts in the fight against the Germans!", (byte)0);
                }
            }
        } else {
            // Same one-call delay as the other fronts.
            this.game.germanOffensive = this.game.germanFront;
        }

        // The Italian offensive uses range 40–44, code 4, and the order 41, 34, 33. Each capture
        // sets the level first, then removes the region behind it and adds a task from that
        // region.
        if (this.game.italianOffensive) {
            this.game.unlockTask(42, 41);
            this.game.unlockTask(41, 34);
            this.game.unlockTask(34, 33);
            if (eventId < 40 || eventId > 44) {
                // Taking 41 pairs it with level 43, the case that clears 41. It also removes
                // region 42 and adds a task from 42 back to 41.
                if (this.game.regionStates[41] == 0) {
                    this.game.regionStates[41] = 4;
                    this.game.setRegionLevel(41, 43);
                    this.game.addTask(34, 41);
                    this.game.removeRegion(42);
                    this.game.unlockTask(41, 42);
                    this.game.addTask(42, 41);
                    this.game.addMessage("Italian army reinforced by the remnants of the German beat you and took your region!", (byte)0);
                } else if (this.game.regionStates[34] == 0) {
                    // Region 34 takes level 42 and a link from 33, and region 41 is removed.
                    // Region 33 follows the same pattern with level 41 and a link from 29.
                    this.game.regionStates[34] = 4;
                    this.game.setRegionLevel(34, 42);
                    this.game.addTask(33, 34);
                    this.game.removeRegion(41);
                    this.game.unlockTask(34, 41);
                    this.game.addTask(41, 34);
                    this.game.addMessage("Italian army reinforced by the remnants of the German beat you and took your region!", (byte)0);
                } else if (this.game.regionStates[33] == 0) {
                    this.game.regionStates[33] = 4;
                    this.game.setRegionLevel(33, 41);
                    this.game.addTask(29, 33);
                    this.game.removeRegion(34);
                    this.game.unlockTask(33, 34);
                    this.game.addTask(34, 33);
                    this.game.addMessage("Italian army reinforced by the remnants of the German beat you and took your region!", (byte)0);
                }
            }
        } else {
            // Case 40 of onItalianEvent sets italianFront, so the Italian attacks begin two calls
            // later at the earliest.
            this.game.italianOffensive = this.game.italianFront;
        }

        // The French offensive is the longest block. It can take several regions in one call and
        // counts them in capturedCount for a single summary message.
        if (this.game.frenchOffensive) {
            int capturedCount = 0;
            // The & 255 mask keeps the low eight bits before comparing. These links are unlocked
            // only when the region on the near side already carries the French code 3.
            if ((this.game.regionStates[41] & 255) == 3) {
                this.game.unlockTask(41, 42);
            }

            if ((this.game.regionStates[42] & 255) == 3) {
                this.game.unlockTask(42, 43);
            }

            // The remaining unlock calls run on every call while the offensive is on, even when
            // eventId is in 61–72 and nothing is taken. Case 73 of onFrenchEvent repeats this same
            // set before it turns the offensive off.
            this.game.unlockTask(37, 46);
            this.game.unlockTask(37, 41);
            this.game.unlockTask(46, 45);
            this.game.unlockTask(45, 44);
            this.game.unlockTask(41, 34);
            this.game.unlockTask(34, 30);
            this.game.unlockTask(34, 21);
            if ((this.game.regionStates[21] & 255) == 3) {
                this.game.unlockTask(21, 20);
            }

            if ((this.game.regionStates[20] & 255) == 3) {
                this.game.unlockTask(20, 22);
            }

            this.game.unlockTask(20, 19);
            // Ids 61 to 72 are the onFrenchEvent cases that clear regions this block can take. An
            // id outside that span, such as 58 or 73, lets the attack run.
            if (eventId < 61 || eventId > 72) {
                // The French only attack while they still hold region 37
                if ((this.game.regionStates[37] & 255) == 3) {
                    // Step one runs only when region 20 already holds code 3. It takes 22 if that
                    // is 0, otherwise 19, giving 19 level 61, the case that clears it. At most one
                    // of the two falls.
                    if ((this.game.regionStates[20] & 255) == 3) {
                        if (this.game.regionStates[22] == 0) {
                            this.game.regionStates[22] = 3;
                            this.game.addTask(20, 22);
                            ++capturedCount;
                        } else if (this.game.regionStates[19] == 0) {
                            this.game.regionStates[19] = 3;
                            this.game.setRegionLevel(19, 61);
                            this.game.addTask(18, 19);
                            ++capturedCount;
                        }
                    }

                    // Region 41 has priority over everything below. If it is 0, it falls, region
                    // 42 is removed, and the method returns at once. That return skips the later
                    // steps and the summary message, so a region taken in step one is not reported
                    // on that call.
                    if (this.game.regionStates[41] == 0) {
                        this.game.regionStates[41] = 3;
                        this.game.addTask(37, 41);
                        if (this.game.regionStates[34] == 0) {
                            this.game.setRegionLevel(41, 67);
                            this.game.addTask(34, 41);
                        }

                        this.game.removeRegion(42);
                        this.game.unlockTask(41, 42);
                        return;
                    }

                    // Step three takes the first of 46, 45 and 44 that is 0. Each level (72, 71,
                    // 70) is the onFrenchEvent case that clears that region, and it is set only
                    // when the next region along the chain is still 0.
                    if (this.game.regionStates[46] == 0) {
                        this.game.regionStates[46] = 3;
                        this.game.addTask(37, 46);
                        if (this.game.regionStates[45] == 0) {
                            this.game.setRegionLevel(46, 72);
                            this.game.addTask(45, 46);
                        }

                        ++capturedCount;
                    } else if (this.game.regionStates[45] == 0) {
                        this.game.regionStates[45] = 3;
                        this.game.addTask(46, 45);
                        if (this.game.regionStates[44] == 0) {
                            this.game.setRegionLevel(45, 71);
                            this.game.addTask(44, 45);
                        }

                        this.game.removeRegion(46);
                        this.game.unlockTask(45, 46);
                        ++capturedCount;
                    } else if (this.game.regionStates[44] == 0) {
                        this.game.regionStates[44] = 3;
                        this.game.addTask(45, 44);
                        if (this.game.regionStates[43] == 0) {
                            this.game.setRegionLevel(44, 70);
                            this.game.addTask(43, 44);
                        }

                        this.game.removeRegion(45);
                        this.game.unlockTask(44, 45);
                        ++capturedCount;
                    }

                    // Step four takes 42 if it is 0, otherwise 43. Either capture removes the next
                    // region on the chain (43 or 44) and adds one to the count.
                    if (this.game.regionStates[42] == 0) {
                        this.game.regionStates[42] = 3;
                        this.game.addTask(41, 42);
                        if (this.game.regionStates[41] == 0) {
                            this.game.setRegionLevel(42, 68);
                            this.game.addTask(41, 42);
                        }

                        this.game.removeRegion(43);
                        this.game.unlockTask(42, 43);
                        ++capturedCount;
                    } else if (this.game.regionStates[43] == 0) {
                        this.game.regionStates[43] = 3;
                        this.game.addTask(42, 43);
                        if (this.game.regionStates[42] == 0) {
                            this.game.setRegionLevel(43, 69);
                            this.game.addTask(41, 43);
                        }

                        this.game.removeRegion(44);
                        this.game.unlockTask(43, 44);
                        ++capturedCount;
                    }

                    // Step five takes region 34 if it is 0. Only when 34 is not 0 and
                    // countRegionType(9) returns 0 (9 being the Greek code) does the offensive
                    // move on to 30 and then to 21 or 20. This step can therefore add one or two.
                    if (this.game.regionStates[34] == 0) {
                        this.game.regionStates[34] = 3;
                        this.game.addTask(41, 34);
                        this.game.setRegionLevel(34, 66);
                        this.game.addTask(29, 34);
                        this.game.removeRegion(41);
                        this.game.unlockTask(34, 41);
                        ++capturedCount;
                    } else if (this.game.countRegionType(9) == 0) {
                        // Region 30 and the 21-or-20 pair are tested separately, so region 30 and
                        // one of 21 or 20 can both fall in the same call.
                        if (this.game.regionStates[30] == 0) {
                            this.game.regionStates[30] = 3;
                            this.game.addTask(34, 30);
                            this.game.setRegionLevel(30, 65);
                            this.game.addTask(18, 30);
                            ++capturedCount;
                        }

                        if (this.game.regionStates[21] == 0) {
                            this.game.regionStates[21] = 3;
                            this.game.addTask(34, 21);
                            this.game.setRegionLevel(21, 64);
                            this.game.addTask(18, 21);
                            this.game.removeRegion(20);
                            this.game.unlockTask(21, 20);
                            ++capturedCount;
                        } else if (this.game.regionStates[20] == 0) {
                            this.game.regionStates[20] = 3;
                            this.game.addTask(21, 20);
                            if (this.game.regionStates[21] == 0) {
                                this.game.setRegionLevel(20, 63);
                                this.game.addTask(21, 20);
                            }

                            this.game.removeRegion(22);
                            this.game.unlockTask(20, 22);
                            ++capturedCount;
                        }
                    }

                    // Worked case: region 37 at 3, region 20 not 3, 41 not 0, 46 at 0, 42 at 0, 34
                    // not 0, countRegionType(9) at 0, and 30 and 21 at 0. The steps take 46, 42,
                    // 30 and 21, so capturedCount is 4. One call can reach at most 5. With no
                    // capture, no message is queued.
                    if (capturedCount > 0) {
                        this.game.addMessage("The French on the offensive. Their army supported by the rebels took over" + capturedCount + "\u00a0of your regions.", (byte)0);
                    }
                }

                // Both returns leave the method while the French offensive is on. The flag copy
                // after this block is therefore reached only when frenchOffensive is false.
                return;
            }

            return;
        }

        // frenchFront is set by case 58 of onFrenchEvent. The Ukrainian cases also set it once
        // countRegionType(4) returns 0 while region 37 holds code 3.
        this.game.frenchOffensive = this.game.frenchFront;
    }

    /**
     * Called after every onFrenchEvent case from 58 to 75, but not after 76.
     */
    private void checkAdvanceEvent() {
        // Acts when countRegionType(3) returns exactly 1, 3 being the French code. It then opens a
        // task from 39 to 40 and sets region 40 to level 76, the case that clears region 40.
        if (this.game.countRegionType(3) == 1) {
            this.game.addTask(39, 40);
            this.game.setRegionLevel(40, 76);
        }

    }

    /**
     * Called after each island case, 45 to 48, of onItalianEvent.
     */
    private void checkCoalitionEvent() {
        // Acts only when countRegionType(4) returns 0, 4 being the Italian code.
        if (this.game.countRegionType(4) == 0) {
            // The Ukraine opening (a task from 27 to 17 and level 49, the case that clears 17) is
            // added only while region 17 is not 0. The message text differs between the two
            // branches.
            if (this.game.regionStates[17] != 0) {
                this.game.addTask(27, 17);
                this.game.setRegionLevel(17, 49);
                this.game.addMessage("Italo-German coalition has been eliminated. Poland is the power, which must be feared European survivors. France and Ukraine signed a military alliance for mutual assistance in case of war.", (byte)0);
            } else {
                this.game.addMessage("Italo-German coalition has been eliminated. Poland is the power, which must be feared European survivors.", (byte)0);
            }

            // Region 32 is opened at level 58 in both branches. That is the case that sets
            // frenchFront.
            this.game.addTask(31, 32);
            this.game.setRegionLevel(32, 58);
        }

    }

    /**
     * Handles Greek ids 26–31; any other id falls through the switch and does nothing. Case 26
     * opens the front, cases 27–30 each set one region to 0 and wire the next, and case 31 ends
     * the offensive.
     */
    public final void onGreekEvent(int eventId) {
        switch(eventId) {
            case 26:
                // Case 26 sets greekFront and clears region 20. greekFront becomes greekOffensive
                // on the next checkRegionEvents call, and attacks start a call after that.
                this.game.greekFront = true;
                this.game.regionStates[20] = 0;
                this.game.removeRegion(20);
                this.game.unlockTask(21, 20);
                this.game.addMessage("Greeks are old and considerate people. Efficient diplomacy and by offering the civilian population in the border regions of your zaskarbili wearing their likes and lolajno\u00b6\u00e6. Now, in the face of conflict, rebel and fight shoulder to shoulder with the Greeks against you. Closely shall take action, your every delay on this front will be utilized by them quickly.", (byte)12);
                // Region 18 is stamped with the Greek code 9 at once. It gets tasks from 19 and 30
                // and level 27, so case 27 can set it back to 0.
                this.game.regionStates[18] = 9;
                this.game.addTask(19, 18);
                this.game.addTask(30, 18);
                this.game.setRegionLevel(18, 27);
                break;
            case 27:
                this.game.regionStates[18] = 0;
                this.game.removeRegion(18);
                this.game.unlockTask(30, 18);
                this.game.addTask(18, 19);
                this.game.setRegionLevel(19, 28);
                // These four unlock calls match the ones the Greek block of checkRegionEvents runs
                // each call. Cases 27–31 all repeat them.
                this.game.unlockTask(22, 20);
                this.game.unlockTask(20, 21);
                this.game.unlockTask(22, 19);
                this.game.unlockTask(19, 18);
                this.game.addMessage("Won. Romania back in your hands and opens you the way to Bulgaria.", (byte)12);
                break;
            case 28:
                this.game.regionStates[19] = 0;
                this.game.removeRegion(19);
                this.game.unlockTask(18, 19);
                // Region 22 is opened at level 31 only when region 20 is already 0. Case 30 makes
                // the same check against region 19, so whichever of 19 and 20 is cleared second
                // opens region 22.
                if (this.game.regionStates[20] == 0) {
                    this.game.addTask(20, 22);
                    this.game.setRegionLevel(22, 31);
                }

                this.game.unlockTask(22, 20);
                this.game.unlockTask(20, 21);
                this.game.unlockTask(22, 19);
                this.game.unlockTask(19, 18);
                this.game.addMessage("Won. Above the old Bulgarian capital flutters now white and red flag.", (byte)12);
                break;
            case 29:
                this.game.regionStates[21] = 0;
                this.game.removeRegion(21);
                this.game.unlockTask(30, 21);
                // Case 29 clears 21 and points region 20 at level 30 through a task from 21, since
                // the offensive takes 21 only after 20.
                this.game.addTask(21, 20);
                this.game.setRegionLevel(20, 30);
                this.game.unlockTask(22, 20);
                this.game.unlockTask(20, 21);
                this.game.unlockTask(22, 19);
                this.game.unlockTask(19, 18);
                this.game.addMessage("Congratulations. You were able to regain control of the strategic road leading toward Greece.", (byte)12);
                break;
            case 30:
                this.game.regionStates[20] = 0;
                this.game.removeRegion(20);
                this.game.unlockTask(21, 20);
                if (this.game.regionStates[19] == 0) {
                    this.game.addTask(20, 22);
                    this.game.setRegionLevel(22, 31);
                }

                this.game.unlockTask(22, 20);
                this.game.unlockTask(20, 21);
                this.game.unlockTask(22, 19);
                this.game.unlockTask(19, 18);
                this.game.addMessage("Thanks to the bravery and perseverance stood in the Greek gates.", (byte)12);
                break;
            case 31:
                // Case 31 clears the last Greek region, 22, and sets greekOffensive to false
                // without changing greekFront.
                this.game.regionStates[22] = 0;
                this.game.removeRegion(22);
                this.game.unlockTask(20, 22);
                this.game.unlockTask(22, 20);
                this.game.unlockTask(20, 21);
                this.game.unlockTask(22, 19);
                this.game.unlockTask(19, 18);
                this.game.greekOffensive = false;
                this.game.addMessage("Greece defeated, not helped arrows of Artemis, the heel of Achilles and the epics of Homer. Acropolis was demolished, and in its miejsu formed the Warsaw Uprising Museum. The Greeks are no longer a threat to you.", (byte)12);
        }

    }

    /**
     * Handles German ids 32–38; other ids do nothing. When forceFind is true, cases 32 and 33
     * grant the captured weapon whatever the stored variant is.
     */
    public final void onGermanEvent(int eventId, boolean forceFind) {
        switch(eventId) {
            // Cases 32 and 33 mirror each other. One removes region 29 and sets 33 to level 34;
            // the other removes 30 and sets 34 to level 35. Each then checks the regionStatus
            // entry at the other case's id to choose between the prize path and the fallback.
            case 32:
                this.game.unlockTask(33, 29);
                this.game.addTask(29, 33);
                this.game.removeRegion(29);
                this.game.setRegionLevel(33, 34);
                this.game.addMessage("You managed to repel the German advance. Czechs are very grateful to you. Your brilliant attack opens the way to another conquest and nose przytarcia Germany!", (byte)12);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                // The prize path runs only while regionStatus[33] is 0. Case 33 checks
                // regionStatus[32] the same way.
                if (CampaignScreen.regionStatus[33] == 0) {
                    // Nothing is handed out unless variant is 0 here (1 in case 33) or forceFind
                    // is true. Otherwise a miss message is queued and no weapon or score is given.
                    if (this.game.variant != 0 && !forceFind) {
                        this.game.addMessage("Sorry, hit the wrong part of the front and the invention slips out of your hands.", (byte)0);
                    } else if (M.progress.indexOfWeapon(29) >= 0) {
                        this.game.addMessage("Congratulations. You took a new kind of armament and most of the team who worked on it. It's your next success that has been specially appreciated bonus: 100000z\u00b3", (byte)4);
                        M.progress.score += 100000L;
                    } else {
                        this.game.addMessage("You took a new kind of armament and most of the team that worked on it. Your tank is now equipped with a remote detonation of most of the missiles.", (byte)8);
                        M.progress.addWeapon(29, 1);
                    }

                    // Whether or not a prize was given, the prize path stamps regions 38 and 36
                    // with the French code 3 and adds tasks from 36 to 32 and to 35. The fallback
                    // branch stamps 35 and 32 instead and unlocks those same two tasks.
                    this.game.regionStates[38] = 3;
                    this.game.regionStates[36] = 3;
                    this.game.addTask(36, 32);
                    this.game.addTask(36, 35);
                } else {
                    this.game.regionStates[35] = 3;
                    this.game.regionStates[32] = 3;
                    this.game.unlockTask(36, 32);
                    this.game.unlockTask(36, 35);
                }
                break;
            case 33:
                this.game.unlockTask(34, 30);
                this.game.addTask(30, 34);
                this.game.removeRegion(30);
                this.game.setRegionLevel(34, 35);
                this.game.addMessage("The spectrum of the German occupation of Hungary moved away, out of gratitude for that Hungarians are changing the name of food - goulash Hungarian, Polish stew.", (byte)12);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                if (CampaignScreen.regionStatus[32] == 0) {
                    if (this.game.variant != 1 && !forceFind) {
                        this.game.addMessage("Sorry, hit the wrong part of the front and the invention slips out of your hands.", (byte)0);
                    } else if (M.progress.indexOfWeapon(29) >= 0) {
                        this.game.addMessage("Congratulations. You took a new kind of armament and most of the team who worked on it. It's your next success that has been specially appreciated bonus: 100000z\u00b3", (byte)4);
                        M.progress.score += 100000L;
                    } else {
                        this.game.addMessage("You took a new kind of armament and most of the team that worked on it. Your tank is now equipped with a remote detonation of most of the missiles.", (byte)8);
                        M.progress.addWeapon(29, 1);
                    }

                    this.game.regionStates[38] = 3;
                    this.game.regionStates[36] = 3;
                    this.game.addTask(36, 32);
                    this.game.addTask(36, 35);
                } else {
                    this.game.regionStates[35] = 3;
                    this.game.regionStates[32] = 3;
                    this.game.unlockTask(36, 32);
                    this.game.unlockTask(36, 35);
                }
                break;
            // Cases 34, 35 and 37 end with the same test. When countRegionType(1) returns exactly
            // 1, 1 being the German code, region 31 is opened at level 38 and a task from 42 to 41
            // is added.
            case 34:
                this.game.regionStates[33] = 0;
                this.game.removeRegion(33);
                this.game.unlockTask(29, 33);
                this.game.addMessage("Excellent tactical move. Big coal in the Ruhr allow leg to stand on Polish State Railways and the wider economy. Soon you'll be ready to conquer the whole of Europe.", (byte)12);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                if (this.game.countRegionType(1) == 1) {
                    this.game.addTask(28, 31);
                    this.game.setRegionLevel(31, 38);
                    this.game.addTask(42, 41);
                }
                break;
            case 35:
                this.game.regionStates[34] = 0;
                this.game.removeRegion(34);
                this.game.unlockTask(30, 34);
                this.game.addMessage("In Vienna does not sound Viennese waltz already and Dabrowski's Mazurka!", (byte)12);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                if (this.game.countRegionType(1) == 1) {
                    this.game.addTask(28, 31);
                    this.game.setRegionLevel(31, 38);
                    this.game.addTask(42, 41);
                }
                break;
            // Case 36 clears region 26 and reopens 28 at level 37 with a task from 26, because the
            // German offensive takes 26 only after 28.
            case 36:
                this.game.regionStates[26] = 0;
                this.game.removeRegion(26);
                this.game.unlockTask(25, 26);
                this.game.addMessage("Warsaw is rebuilding, but the Polish central again is in your hands. Time once and for all to recover the Recovered Territories.", (byte)12);
                this.game.addTask(26, 28);
                this.game.setRegionLevel(28, 37);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                break;
            case 37:
                this.game.regionStates[28] = 0;
                this.game.removeRegion(28);
                this.game.unlockTask(26, 28);
                this.game.addMessage("Germans were driven out of the country but in the region rise prostitute voices - why you committed to that. Time to show the doubting Thomases that your tactics goes much further than their short-sighted eyes.", (byte)12);
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                if (this.game.countRegionType(1) == 1) {
                    this.game.addTask(28, 31);
                    this.game.setRegionLevel(31, 38);
                    this.game.addTask(42, 41);
                }
                break;
            case 38:
                this.game.unlockTask(31, 28);
                this.game.unlockTask(28, 26);
                // The final German battle is rank-gated. With currentRank below 8, only a message
                // is queued and the switch breaks, so region 31 keeps its state and
                // germanOffensive stays set. Rank 7 gets the message; rank 8 goes on.
                if (PlayerProgress.currentRank < 8) {
                    this.game.addMessage("The battle won, but the German army quickly regained its fighting capacity! Break their spirit by doing the task on the degree of Lieutenant.", (byte)0);
                    break;
                }

                this.game.regionStates[31] = 0;
                this.game.removeRegion(31);
                this.game.unlockTask(28, 31);
                this.game.addMessage("Beautiful march through the Brandenburg Gate crowns the work of eradication of Germans from the map of Europe. The remnants Bundeswhery together with the forces trying to create the Italian front in the south.", (byte)12);
                this.game.germanOffensive = false;
                // Taking region 31 hands region 41 to the Italian code 4 and sets region 34 to
                // level 39. That starts the Italian line at case 39.
                this.game.regionStates[41] = 4;
                this.game.unlockTask(42, 41);
                this.game.addTask(41, 34);
                this.game.addTask(41, 37);
                this.game.setRegionLevel(34, 39);
        }

    }

    /**
     * Handles Italian ids 39–48. Cases 39–44 fight along the mainland line, case 44 opens four
     * islands, and cases 45–48 clear those islands, each then calling checkCoalitionEvent.
     */
    public final void onItalianEvent(int eventId, boolean forceFind) {
        switch(eventId) {
            case 39:
                // Case 39 removes region 34 without writing its state. It stamps region 37 with
                // the Italian code 4, adds tasks into 37 from 36 and 39, and gives region 41 level
                // 40.
                this.game.removeRegion(34);
                this.game.addMessage("You managed to fend off the first Italian attack, but the guineas are still dangerous. Desperately trying to rebuild the Berlin-Rome Axis. You must not allow this to happen.", (byte)12);
                this.game.regionStates[37] = 4;
                this.game.addTask(37, 41);
                this.game.addTask(36, 37);
                this.game.addTask(39, 37);
                this.game.unlockTask(41, 34);
                this.game.unlockTask(41, 37);
                this.game.setRegionLevel(41, 40);
                this.game.addTask(34, 41);
                break;
            case 40:
                // Case 40 sets italianFront, so the Italian offensive begins on a later
                // checkRegionEvents call. It also hands region 37 to the French code 3 and unlocks
                // the three links to 37 that case 39 added.
                this.game.italianFront = true;
                this.game.regionStates[41] = 0;
                this.game.removeRegion(41);
                this.game.unlockTask(34, 41);
                this.game.addMessage("Italians are impressed by your tanks and withdraw in panic (besides, it turned out that they just siesta). Push them deep into the Apennine peninsula!", (byte)12);
                this.game.setRegionLevel(42, 44);
                this.game.addTask(41, 42);
                this.game.regionStates[37] = 3;
                this.game.unlockTask(36, 37);
                this.game.unlockTask(39, 37);
                this.game.unlockTask(37, 41);
                break;
            case 41:
                // Cases 41–43 each rerun the Italian block's three unlock calls. Each then clears
                // one region and points the region behind it at its own case: 34 at 42, 41 at 43,
                // 42 at 44.
                this.game.unlockTask(42, 41);
                this.game.unlockTask(41, 34);
                this.game.unlockTask(34, 33);
                this.game.regionStates[33] = 0;
                this.game.removeRegion(33);
                this.game.unlockTask(29, 33);
                this.game.addTask(33, 34);
                this.game.setRegionLevel(34, 42);
                this.game.addMessage("German population Governments briefly enjoyed his ally.", (byte)12);
                break;
            case 42:
                this.game.unlockTask(42, 41);
                this.game.unlockTask(41, 34);
                this.game.unlockTask(34, 33);
                this.game.regionStates[34] = 0;
                this.game.removeRegion(34);
                this.game.unlockTask(33, 34);
                this.game.setRegionLevel(41, 43);
                this.game.addTask(34, 41);
                this.game.addMessage("The former Austria with dismay of Polish power back.", (byte)12);
                break;
            case 43:
                this.game.unlockTask(42, 41);
                this.game.unlockTask(41, 34);
                this.game.unlockTask(34, 33);
                this.game.regionStates[41] = 0;
                this.game.removeRegion(41);
                this.game.unlockTask(34, 41);
                this.game.setRegionLevel(42, 44);
                this.game.addTask(41, 42);
                this.game.addMessage("Italian army in retreat again occupy the defenses around Bologna.", (byte)12);
                break;
            case 44:
                // Same kind of rank gate as case 38, at 10. Below it, only a message is queued,
                // nothing is cleared, and the Italian offensive stays on.
                if (PlayerProgress.currentRank < 10) {
                    this.game.addMessage("The battle won, but the Italians do not forgive. Their rapid counterattack denied you in the region. Help propaganda to break their resistance earning the degree Major.", (byte)0);
                    break;
                }

                this.game.italianOffensive = false;
                this.game.regionStates[42] = 0;
                this.game.removeRegion(42);
                this.game.unlockTask(41, 42);
                this.game.addMessage("Red poppies Monte Cassino... do not grow there anymore. The reason is proaiczny - after fierce battles with very heavy ammunition hill of Monte Cassino was razed to the ground!", (byte)12);
                // Islands 46, 45, 44 and 43 are each opened from 42, at levels 45, 46, 47 and 48:
                // the cases below that clear them.
                this.game.addTask(42, 46);
                this.game.setRegionLevel(46, 45);
                this.game.addTask(42, 45);
                this.game.setRegionLevel(45, 46);
                this.game.addTask(42, 44);
                this.game.setRegionLevel(44, 47);
                this.game.addTask(42, 43);
                this.game.setRegionLevel(43, 48);
                // Unless forceFind is true, a new variant is taken from M.random(3) and the spy
                // offer is queued. Variant 0, 1 or 2 decides whether case 45, 46 or 47 gives the
                // shield prize. Case 48 has no prize check.
                if (!forceFind) {
                    this.game.variant = (byte)M.random(3);
                    this.game.addMessage("On one of the islands lying off the coast of Italy were conducted advanced defense technology research. With immediate attack take over the mysterious technology and prevents its exports outside the continent. Do you want to take advantage of our spy and find out which of the islands are carried out experiments?", (byte)3);
                }
                break;
            case 45:
                this.game.regionStates[46] = 0;
                this.game.removeRegion(46);
                this.game.unlockTask(42, 46);
                this.game.addMessage("The birthplace of Napoleon, actually mastered the island mainly for sentimental reasons! Now it's time to join the really important conquests. Do not stop, it's time that after thousands of years of humiliation Poland was the right place in the world!", (byte)12);
                // The prize branch is entered only while the regionStatus entries 46 and 47, for
                // the other two prize islands, are both 0. It then gives either the miss text or
                // the prize, depending on variant and forceFind.
                if (CampaignScreen.regionStatus[46] == 0 && CampaignScreen.regionStatus[47] == 0) {
                    if (this.game.variant != 0 && !forceFind) {
                        this.game.addMessage("Unfortunately, this is wrong island. Interview tracked vessels with materials from the resort looking but are now beyond our reach.", (byte)0);
                    } else if (M.progress.indexOfWeapon(27) >= 0) {
                        this.game.addMessage("Congratulations. Care research center, which developed defensive weapons. As a reward you get a special bonus: 125000z\u00b3", (byte)4);
                        M.progress.score += 125000L;
                    } else {
                        this.game.addMessage("Way to go. Care research center, which has developed an improved shield generator. This is a valuable prey modernizing your tank.", (byte)9);
                        M.progress.addWeapon(27, 1);
                    }
                }

                // The coalition check runs after every island win, whether or not the prize branch
                // ran.
                this.checkCoalitionEvent();
                break;
            case 46:
                this.game.regionStates[45] = 0;
                this.game.removeRegion(45);
                this.game.unlockTask(42, 45);
                this.game.addMessage("Finally, the Poles have your island!", (byte)12);
                // Same test as case 45 with the roles shifted: entries 45 and 47 must be 0, and
                // variant 1 wins.
                if (CampaignScreen.regionStatus[45] == 0 && CampaignScreen.regionStatus[47] == 0) {
                    if (this.game.variant != 1 && !forceFind) {
                        this.game.addMessage("Unfortunately, this is wrong island. Interview tracked vessels with materials from the resort looking but are now beyond our reach.", (byte)0);
                    } else if (M.progress.indexOfWeapon(27) >= 0) {
                        this.game.addMessage("Congratulations. Care research center, which developed defensive weapons. As a reward you get a special bonus: 125000z\u00b3", (byte)4);
                        M.progress.score += 125000L;
                    } else {
                        this.game.addMessage("Way to go. Care research center, which has developed an improved shield generator. This is a valuable prey modernizing your tank.", (byte)9);
                        M.progress.addWeapon(27, 1);
                    }
                }

                this.checkCoalitionEvent();
                break;
            case 47:
                this.game.regionStates[44] = 0;
                this.game.removeRegion(44);
                this.game.unlockTask(42, 44);
                this.game.addMessage("We helped kontrolwany explosion Ents, not helped agreement Sicilian Mafia for independence - Your tanks proudly marched into the center of Palermo. In the websites of Europe, no one can threaten you.", (byte)12);
                // Entries 46 and 45 must be 0 here, and variant 2 wins.
                if (CampaignScreen.regionStatus[46] == 0 && CampaignScreen.regionStatus[45] == 0) {
                    if (this.game.variant != 2 && !forceFind) {
                        this.game.addMessage("Unfortunately, this is wrong island. Interview tracked vessels with materials from the resort looking but are now beyond our reach.", (byte)0);
                    } else if (M.progress.indexOfWeapon(27) >= 0) {
                        this.game.addMessage("Congratulations. Care research center, which developed defensive weapons. As a reward you get a special bonus: 125000z\u00b3", (byte)4);
                        M.progress.score += 125000L;
                    } else {
                        this.game.addMessage("Way to go. Care research center, which has developed an improved shield generator. This is a valuable prey modernizing your tank.", (byte)9);
                        M.progress.addWeapon(27, 1);
                    }
                }

                this.checkCoalitionEvent();
                break;
            case 48:
                // Case 48 clears region 43 and goes straight to the coalition check, with no prize
                // test.
                this.game.regionStates[43] = 0;
                this.game.removeRegion(43);
                this.game.unlockTask(42, 43);
                this.game.addMessage("After more than fifty years of terrible dark time at St. Peter's Square. Peter again resounds Polish. Frighten the Romans massively transform local pizzerias on bigoserie.", (byte)12);
                this.checkCoalitionEvent();
        }

    }

    /**
     * Handles Ukrainian ids 49–57. Each case first sets frenchFront when countRegionType(4)
     * returns 0 and region 37 holds code 3. Any Ukrainian win that meets those two conditions can
     * therefore open the French front, and frenchFront is never cleared here.
     */
    public final void onUkraineEvent(int eventId, boolean forceFind) {
        switch(eventId) {
            case 49:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                // Case 49 clears region 17 and opens 16 and 15 from it, at levels 50 and 51.
                this.game.regionStates[17] = 0;
                this.game.removeRegion(17);
                this.game.unlockTask(27, 17);
                this.game.addMessage("In Ukraine, more and louder voices heard revisionists who want to return great Russia. Time is cut off. There will be no orange, bluish or seledynowych revolution. You show Ukrainians who is the guarantor of peace in Europe.", (byte)12);
                this.game.addTask(17, 16);
                this.game.addTask(17, 15);
                this.game.setRegionLevel(15, 51);
                this.game.setRegionLevel(16, 50);
                break;
            case 50:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[16] = 0;
                this.game.removeRegion(16);
                this.game.unlockTask(17, 16);
                this.game.addMessage("Every army needs a rest, your well. You buy them the best holidays on the Black Sea coast, only accessible must do on your own!", (byte)12);
                // countRegionType(19) returning 0 queues the closing Ukraine message. Cases 50,
                // 52, 54, 55 and 57 test it; cases 49, 51, 53 and 56 do not.
                if (this.game.countRegionType(19) == 0) {
                    this.game.addMessage("Raise the Ukraine. The whole eastern Europe is yours!", (byte)0);
                }
                break;
            case 51:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[15] = 0;
                this.game.removeRegion(15);
                this.game.unlockTask(17, 15);
                this.game.addMessage("In one of the many skirmishes important role played by generous tractor drivers from Podlasie upon the faithful Ursusach. With gratitude you offer them the fertile Ukrainian lands.", (byte)12);
                // Four regions open from 15: 12, 7, 13 and 14, at levels 52, 53, 54 and 55. There
                // is one mine-search case for each.
                this.game.addTask(15, 12);
                this.game.addTask(15, 7);
                this.game.addTask(15, 13);
                this.game.addTask(15, 14);
                this.game.setRegionLevel(12, 52);
                this.game.setRegionLevel(7, 53);
                this.game.setRegionLevel(13, 54);
                this.game.setRegionLevel(14, 55);
                // Unless forceFind is true, variant is redrawn from M.random(4) and the mine offer
                // is queued. Variant 0, 1, 2 or 3 matches case 52, 53, 54 or 55.
                if (!forceFind) {
                    this.game.variant = (byte)M.random(4);
                    this.game.addMessage("Intelligence reports of the existence of mine in nearby regions, which are mined mineral increases the strength of explosives. Ukrainians well mined and mine only blitz attack could allow it to take over and start the production of ammunition. Do you want to take advantage of our spy and find out where is this mine?", (byte)3);
                }
                break;
            case 52:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[12] = 0;
                this.game.removeRegion(12);
                this.game.unlockTask(15, 12);
                this.game.addMessage("A clever attack on the left of the Kursk gave you access to a very important raw material - enriched uranium. Now you can say that your campaign will be waged in a truly cosmic pace!", (byte)12);
                // The mine branch runs only while the regionStatus entries of the other three mine
                // cases are all 0 (53, 54 and 55 here). A wrong variant without forceFind gives
                // the miss text and no prize.
                if (CampaignScreen.regionStatus[53] == 0 && CampaignScreen.regionStatus[54] == 0 && CampaignScreen.regionStatus[55] == 0) {
                    if (this.game.variant != 0 && !forceFind) {
                        this.game.addMessage("Unfortunately, have directed the attack in the wrong direction. Mine was blown and no trace of her employees lost. Now it will be many months before we find a place and run production.", (byte)0);
                    } else if (M.progress.indexOfWeapon(30) >= 0) {
                        this.game.addMessage("Way to go! You found and took over the mine search. As a reward you get a special bonus: 150000z\u00b3", (byte)4);
                        M.progress.score += 150000L;
                    } else {
                        this.game.addMessage("You took mine and immediately launched the production of new ammunition, which does more damage to enemies.", (byte)10);
                        M.progress.addWeapon(30, 1);
                    }
                }

                if (this.game.countRegionType(19) == 0) {
                    this.game.addMessage("Raise the Ukraine. The whole eastern Europe is yours!", (byte)0);
                }
                break;
            case 53:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[7] = 0;
                this.game.removeRegion(7);
                this.game.unlockTask(15, 7);
                this.game.addMessage("Another important point on the map conquered. As you know every tank needs to be cooled, as is known best for it's spirit and, as you know, the best spirit in the Russian mines.", (byte)12);
                if (CampaignScreen.regionStatus[52] == 0 && CampaignScreen.regionStatus[54] == 0 && CampaignScreen.regionStatus[55] == 0) {
                    if (this.game.variant != 1 && !forceFind) {
                        this.game.addMessage("Unfortunately, have directed the attack in the wrong direction. Mine was blown and no trace of her employees lost. Now it will be many months before we find a place and run production.", (byte)0);
                    } else if (M.progress.indexOfWeapon(30) >= 0) {
                        this.game.addMessage("Way to go! You found and took over the mine search. As a reward you get a special bonus: 150000z\u00b3", (byte)4);
                        M.progress.score += 150000L;
                    } else {
                        this.game.addMessage("You took mine and immediately launched the production of new ammunition, which does more damage to enemies.", (byte)10);
                        M.progress.addWeapon(30, 1);
                    }
                }

                // Only case 53 goes on to open region 6 from 7, at level 56. That leads to case 56
                // and then to region 1 at level 57.
                this.game.addTask(7, 6);
                this.game.setRegionLevel(6, 56);
                break;
            case 54:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[13] = 0;
                this.game.removeRegion(13);
                this.game.unlockTask(15, 13);
                this.game.addMessage("The introduction of the new currency in the New Great Polish State causes the crisis in the copper market - missing coins. Fortunately, a great tactical move eliminates this minor obstacle on the way to the harmonious development of the country.", (byte)12);
                if (CampaignScreen.regionStatus[53] == 0 && CampaignScreen.regionStatus[52] == 0 && CampaignScreen.regionStatus[55] == 0) {
                    if (this.game.variant != 2 && !forceFind) {
                        this.game.addMessage("Unfortunately, have directed the attack in the wrong direction. Mine was blown and no trace of her employees lost. Now it will be many months before we find a place and run production.", (byte)0);
                    } else if (M.progress.indexOfWeapon(30) >= 0) {
                        this.game.addMessage("Way to go! You found and took over the mine search. As a reward you get a special bonus: 150000z\u00b3", (byte)4);
                        M.progress.score += 150000L;
                    } else {
                        this.game.addMessage("You took mine and immediately launched the production of new ammunition, which does more damage to enemies.", (byte)10);
                        M.progress.addWeapon(30, 1);
                    }
                }

                if (this.game.countRegionType(19) == 0) {
                    this.game.addMessage("Raise the Ukraine. The whole eastern Europe is yours!", (byte)0);
                }
                break;
            case 55:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[14] = 0;
                this.game.removeRegion(14);
                this.game.unlockTask(15, 14);
                this.game.addMessage("The conquest of the East could not be completed without this important region.", (byte)12);
                if (CampaignScreen.regionStatus[53] == 0 && CampaignScreen.regionStatus[54] == 0 && CampaignScreen.regionStatus[52] == 0) {
                    if (this.game.variant != 3 && !forceFind) {
                        this.game.addMessage("Unfortunately, have directed the attack in the wrong direction. Mine was blown and no trace of her employees lost. Now it will be many months before we find a place and run production.", (byte)0);
                    } else if (M.progress.indexOfWeapon(30) >= 0) {
                        this.game.addMessage("Way to go! You found and took over the mine search. As a reward you get a special bonus: 150000z\u00b3", (byte)4);
                        M.progress.score += 150000L;
                    } else {
                        this.game.addMessage("You took mine and immediately launched the production of new ammunition, which does more damage to enemies.", (byte)10);
                        M.progress.addWeapon(30, 1);
                    }
                }

                if (this.game.countRegionType(19) == 0) {
                    this.game.addMessage("Raise the Ukraine. The whole eastern Europe is yours!", (byte)0);
                }
                break;
            case 56:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                // Case 56 clears region 6 and links region 1 from it. Case 57 clears region 1, the
                // end of this chain.
                this.game.regionStates[6] = 0;
                this.game.removeRegion(6);
                this.game.unlockTask(7, 6);
                this.game.addMessage("The few surviving leaders of the East were apprehend thieves by you far beyond the Urals. You will probably already there forever, never manage to rebuild former self.", (byte)12);
                this.game.addTask(6, 1);
                this.game.setRegionLevel(1, 57);
                break;
            case 57:
                if (this.game.countRegionType(4) == 0 && (this.game.regionStates[37] & 255) == 3) {
                    this.game.frenchFront = true;
                }

                this.game.regionStates[1] = 0;
                this.game.removeRegion(1);
                this.game.unlockTask(6, 1);
                this.game.addMessage("Fulfilled the dreams of many generations of Poles. Bia\u00b3oczerwona justice prevailed until the steppes of akerma\u00f1skie. Never again, you are not exported from Siberia with Polish, because now Siberia in Poland!", (byte)12);
                if (this.game.countRegionType(19) == 0) {
                    this.game.addMessage("Raise the Ukraine. The whole eastern Europe is yours!", (byte)0);
                }
        }

    }

    /**
     * Handles French ids 58–76; other ids do nothing. Every case except 76 ends with
     * checkAdvanceEvent, and cases 73–75 carry the armor search.
     */
    public final void onFrenchEvent(int eventId, boolean forceFind) {
        switch(eventId) {
            case 58:
                // Case 58 sets frenchFront, clears region 32 and opens 35 and 36 at levels 59 and
                // 60. The French attacks follow on later checkRegionEvents calls.
                this.game.frenchFront = true;
                this.game.regionStates[32] = 0;
                this.game.removeRegion(32);
                this.game.unlockTask(31, 32);
                this.game.addMessage("Lazy French were so confident of his victory ... Now they can be sure of consecutive defeats! Another oppressed peoples of Europe are sending to you lowly petitions. We all have enough baguettes and frogs' legs!", (byte)12);
                this.game.addTask(32, 35);
                this.game.setRegionLevel(35, 59);
                this.game.addTask(32, 36);
                this.game.setRegionLevel(36, 60);
                this.checkAdvanceEvent();
                break;
            case 59:
                this.game.regionStates[35] = 0;
                this.game.removeRegion(35);
                this.game.unlockTask(32, 35);
                this.game.addMessage("The King of Denmark is very grateful to you for saving the country from the French occupation (a little less is grateful for the destruction of levees). He gave you even the hand of his daughter, but powiedzi\u00eakowa\u00b3e\u00b6 politely, saying that you already have an older brother.", (byte)12);
                this.checkAdvanceEvent();
                break;
            case 60:
                this.game.regionStates[36] = 0;
                this.game.removeRegion(36);
                this.game.unlockTask(32, 36);
                this.game.addMessage("Still not cooled well your work after the last battle, and here before you saw it took care of Belgium and the Netherlands. You must quickly move away before your soldiers appreciate the charm of coffee shops and red light district!", (byte)12);
                this.game.addTask(36, 37);
                this.game.setRegionLevel(37, 73);
                this.checkAdvanceEvent();
                break;
            case 61:
                // Cases 61–72 clear the regions the French offensive can take. Each case id
                // matches the level that the offensive or a neighbouring case sets on the region:
                // 19 gets 61, 22 gets 62, and so on up to 46 with 72.
                this.game.regionStates[19] = 0;
                this.game.removeRegion(19);
                this.game.addMessage("Bulgarians cheer on your honor, your great 40-meter monument will be unveiled in the center of Sofia, which at the time was at the French renamed Sofieee", (byte)12);
                this.game.unlockTask(18, 19);
                this.checkAdvanceEvent();
                break;
            case 62:
                this.game.regionStates[22] = 0;
                this.game.removeRegion(22);
                this.game.addMessage("Severe skirmish at Thermopylae. Only three hundred Frenchmen in Tights fiercely defended their positions. Luckily, you were able to get them from behind and tipped the scales of victory to your website", (byte)12);
                this.game.unlockTask(20, 22);
                this.checkAdvanceEvent();
                break;
            case 63:
                this.game.regionStates[20] = 0;
                this.game.removeRegion(20);
                this.game.addMessage("Regain dominion in this part of Europe, the French panicked swim by throwing the Adriatic Sea.", (byte)12);
                this.game.unlockTask(21, 20);
                // The next region along is linked only when its state is not 0; if it is already
                // 0, no task is added. Cases 64 and 66–71 follow the same pattern along their
                // chains.
                if (this.game.regionStates[22] != 0) {
                    this.game.addTask(20, 22);
                    this.game.setRegionLevel(22, 62);
                }

                this.checkAdvanceEvent();
                break;
            case 64:
                this.game.regionStates[21] = 0;
                this.game.removeRegion(21);
                this.game.addMessage("Yugoslavia under the rule of the French was full of conflict, ethnic divisions were heard again attempted to divide the country. Fortunately, your tanks and your password: Yugoslavia is the most important - back merged country and nation.", (byte)12);
                this.game.unlockTask(18, 21);
                if (this.game.regionStates[20] != 0) {
                    this.game.setRegionLevel(20, 63);
                    this.game.addTask(21, 20);
                }

                this.checkAdvanceEvent();
                break;
            case 65:
                this.game.regionStates[30] = 0;
                this.game.removeRegion(30);
                this.game.addMessage("The decisive battle took place on Lake Balaton, which is now in honor of the people who went to the rescue nephews called Polotonem.", (byte)12);
                this.game.unlockTask(18, 30);
                this.checkAdvanceEvent();
                break;
            case 66:
                this.game.regionStates[34] = 0;
                this.game.removeRegion(34);
                this.game.addMessage("History repeats itself, once again Polish army must go to the relief of Vienna and once again did not disappoint. There are only a few steps left to the French defeat!", (byte)12);
                this.game.unlockTask(29, 34);
                if (this.game.regionStates[41] != 0) {
                    this.game.addTask(34, 41);
                    this.game.setRegionLevel(41, 67);
                }

                this.checkAdvanceEvent();
                break;
            case 67:
                this.game.regionStates[41] = 0;
                this.game.removeRegion(41);
                this.game.addMessage("Never before have so few done so not much to so many. Verona is once again free region and can enjoy unfettered smell of fried chops and kartofelk\u00f3w with roux", (byte)12);
                this.game.unlockTask(34, 41);
                if (this.game.regionStates[42] != 0) {
                    this.game.addTask(41, 42);
                    this.game.setRegionLevel(42, 68);
                }

                this.checkAdvanceEvent();
                break;
            case 68:
                this.game.regionStates[42] = 0;
                this.game.removeRegion(42);
                this.game.addMessage("The eternal conflict Italian-French for supremacy in pastas, cheeses and wines did not serve the occupation of the region. Destroyed crops trampled vineyards. Italians willingly take on the Polish army seeking redress their grievances.", (byte)12);
                this.game.unlockTask(41, 42);
                if (this.game.regionStates[43] != 0) {
                    this.game.addTask(42, 43);
                    this.game.setRegionLevel(43, 69);
                }

                this.checkAdvanceEvent();
                break;
            case 69:
                this.game.regionStates[43] = 0;
                this.game.removeRegion(43);
                this.game.addMessage("Oppressed Pope personally greets you in a private audience at the Vatican. You get the blessing to continue the fight for justice and divine order and the rule of Polish King from the Atlantic to the Baikal.", (byte)12);
                this.game.unlockTask(42, 43);
                if (this.game.regionStates[44] != 0) {
                    this.game.addTask(43, 44);
                    this.game.setRegionLevel(44, 70);
                }

                this.checkAdvanceEvent();
                break;
            case 70:
                this.game.regionStates[44] = 0;
                this.game.removeRegion(44);
                this.game.addMessage("It was actually a formality. The remnants of the French army przeprawiaj\u00b1 to Tunisia, but there have nothing to do, everyone knows that Carthage must be destroyed!", (byte)12);
                this.game.unlockTask(43, 44);
                if (this.game.regionStates[45] != 0) {
                    this.game.addTask(44, 45);
                    this.game.setRegionLevel(45, 71);
                }

                this.checkAdvanceEvent();
                break;
            case 71:
                this.game.regionStates[45] = 0;
                this.game.removeRegion(45);
                this.game.addMessage("The domination of the Mediterranean is very important from the point of tactical. Getting Sardinia significantly impedes the delivery of supplies to the enemy from the area of \u200b\u200bNorth Africa.", (byte)12);
                this.game.unlockTask(44, 45);
                if (this.game.regionStates[46] != 0) {
                    this.game.addTask(45, 46);
                    this.game.setRegionLevel(46, 72);
                }

                this.checkAdvanceEvent();
                break;
            case 72:
                this.game.regionStates[46] = 0;
                this.game.removeRegion(46);
                this.game.addMessage("Actually, you do not know what you earn this tiny island once again, but after the end of the order must be and should not leave the French although a shadow of hope for independence!", (byte)12);
                this.game.unlockTask(45, 46);
                this.checkAdvanceEvent();
                break;
            case 73:
                // Case 73 clears region 37, which the French block of checkRegionEvents needs at
                // code 3 before it attacks. It then repeats that block's unlock set and sets
                // frenchOffensive to false.
                this.game.regionStates[37] = 0;
                this.game.removeRegion(37);
                this.game.addMessage("Congratulations. Thanks to the excellent work of intelligence well you know where to hit, to eliminate the command of the French army in southern Europe.", (byte)12);
                this.game.unlockTask(36, 37);
                if ((this.game.regionStates[41] & 255) == 3) {
                    this.game.unlockTask(41, 42);
                }

                if ((this.game.regionStates[42] & 255) == 3) {
                    this.game.unlockTask(42, 43);
                }

                this.game.unlockTask(37, 46);
                this.game.unlockTask(37, 41);
                this.game.unlockTask(46, 45);
                this.game.unlockTask(45, 44);
                this.game.unlockTask(41, 34);
                this.game.unlockTask(34, 30);
                this.game.unlockTask(34, 21);
                if ((this.game.regionStates[21] & 255) == 3) {
                    this.game.unlockTask(21, 20);
                }

                if ((this.game.regionStates[20] & 255) == 3) {
                    this.game.unlockTask(20, 22);
                }

                this.game.unlockTask(20, 19);
                this.game.frenchOffensive = false;
                // Regions 38 and 39 open from 37 at levels 74 and 75, the two armor-search cases.
                this.game.addTask(37, 38);
                this.game.setRegionLevel(38, 74);
                this.game.addTask(37, 39);
                this.game.setRegionLevel(39, 75);
                this.checkAdvanceEvent();
                // Unless forceFind is true, variant is drawn from M.random(2). Variant 0 leads to
                // case 74, and 1 to case 75.
                if (!forceFind) {
                    this.game.variant = (byte)M.random(2);
                    this.game.addMessage("The legend told among soldiers is that the Germans managed to develop a completely safe armor. The interview did not find, however, this type of setup on the conquered territory. In this story, however, is a grain of truth. Franzuci won their prototype armor and hid somewhere in your area. Take your time - if you want to catch them! Quickly rub marks and directing research into the wrong areas can tear off the trail for many months or even years. Do you want to send the best spies to track down the armor?", (byte)3);
                }
                break;
            case 74:
                this.game.regionStates[38] = 0;
                this.game.removeRegion(38);
                this.game.addMessage("Eiffel Tower overturned! Moulin Rouge demolished! The square Piggalle as usual the best chestnuts ... French surprisingly politely accept Polish rule.", (byte)12);
                this.game.unlockTask(37, 38);
                // Runs only while the regionStatus entry for case 75 is 0; case 75 checks entry 74
                // the same way. If weapon 25 is already held, the find gives a 175000 bonus
                // instead.
                if (CampaignScreen.regionStatus[75] == 0) {
                    if (this.game.variant != 0 && !forceFind) {
                        this.game.addMessage("Your search gone wrong trail. There's nothing here! The trail is stopped for many months or years.", (byte)0);
                    } else if (M.progress.indexOfWeapon(25) >= 0) {
                        this.game.addMessage("Your swift action resulted in the acquisition of the effects of work on the new armor. The award will receive a special bonus: 175000z\u00b3", (byte)4);
                        M.progress.score += 175000L;
                    } else {
                        this.game.addMessage("Way to go. Your b\u00b3yskwiczna action resulted takeover effects of work on the new armor. As a reward, your tank is equipped with a prototype armor type", (byte)11);
                        M.progress.addWeapon(25, 1);
                    }
                }

                this.checkAdvanceEvent();
                break;
            case 75:
                this.game.regionStates[39] = 0;
                this.game.removeRegion(39);
                this.game.addMessage("You want to taste the Beaujolais Nouveau - unfortunately turned out to be more dry than the juice of the most przekiszonych cucumbers. Therefore order the destroy all the vineyards and begin to plant good Polish hop!", (byte)12);
                this.game.unlockTask(37, 39);
                if (CampaignScreen.regionStatus[74] == 0) {
                    if (this.game.variant != 1 && !forceFind) {
                        this.game.addMessage("Your search gone wrong trail. There's nothing here! The trail is stopped for many months or years.", (byte)0);
                    } else if (M.progress.indexOfWeapon(25) >= 0) {
                        this.game.addMessage("Your swift action resulted in the acquisition of the effects of work on the new armor. The award will receive a special bonus: 175000z\u00b3", (byte)4);
                        M.progress.score += 175000L;
                    } else {
                        this.game.addMessage("Way to go. Your b\u00b3yskwiczna action resulted takeover effects of work on the new armor. As a reward, your tank is equipped with a prototype armor type", (byte)11);
                        M.progress.addWeapon(25, 1);
                    }
                }

                this.checkAdvanceEvent();
                break;
            case 76:
                // Rank gate at 12. Below it, only a message is queued and region 40 is not
                // cleared. At 12 or more, region 40 is cleared and region 47 is opened from 40 at
                // level 77; checkAdvanceEvent is not called.
                if (PlayerProgress.currentRank < 12) {
                    this.game.addMessage("You win the battle, but the French do not forgive, their pockets of resistance developing rapidly. Without epaulettes colonel does not give advice to lead his troops to complete victory.", (byte)0);
                    break;
                }

                this.game.regionStates[40] = 0;
                this.game.removeRegion(40);
                this.game.addMessage("They did not believe, when we talked to them that resistance is futile. Now I know that it was the truest truth and obvious evidence. This is a historic moment, today, around five in the morning the last French bakery has produced the last French baguette ...", (byte)12);
                this.game.unlockTask(39, 40);
                this.game.addTask(40, 47);
                this.game.setRegionLevel(47, 77);
        }

    }

    // Arctangent approximated by the first 40 terms of its Taylor series
    private static float arctanSeries(double x) {
        // power holds the current odd power of x, so each new term costs one multiply by x squared
        // instead of a fresh exponentiation. The sum matches arctan for inputs from -1 to 1.
        double sum = 0.0D;
        double xSquared = x * x;
        double power = x;

        for(int term = 0; term < 40; ++term) {
            // Term 0 uses x itself, and each later term multiplies by x squared, so at term k
            // power equals x to the power 2k+1.
            if (term > 0) {
                power *= xSquared;
            }

            // Even terms are added and odd terms subtracted. Example with x = 0.5: 0.5, minus
            // 0.041667, plus 0.00625, minus 0.001116, plus 0.000217 gives about 0.4636, close to
            // arctan 0.5.
            if (term % 2 == 0) {
                sum += power / (2 * term + 1);
            } else {
                sum -= power / (2 * term + 1);
            }
        }

        // The double sum is narrowed to float only on return.
        return (float)sum;
    }

    public static float arcsin(float value) {
        // Uses the identity arcsin v = arctan(v / sqrt(1 - v*v)). The float expression inside is
        // widened for Math.sqrt, so a double reaches the series. Example: v = 0.5 gives 0.5 /
        // sqrt(0.75) = 0.57735, whose arctan is about 0.5236, pi over 6. A ratio within -1 to 1
        // needs |v| up to about 0.7071.
        return arctanSeries(value / Math.sqrt(1.0F - value * value));
    }

    public static float arccos(float value) {
        // Uses arccos v = pi/2 - arcsin v, written as the arctan of the negated ratio plus
        // 1.5707964, the float nearest pi/2. Example: v = 0.5 gives about -0.5236 + 1.5708 =
        // 1.0472, pi over 3.
        return arctanSeries(-value / Math.sqrt(1.0F - value * value)) + 1.5707964F;
    }
}
