import javax.microedition.lcdui.Graphics;

public class RowItem {
    private int team;
    private int index;
    private int height;
    private int type;
    private boolean highlighted;
    private int action;
    private String label;
    private final ManagerGame screen;

    public RowItem(ManagerGame game, String text, int team, int action) {
        this.height = 8;
        this.label = null;
        this.highlighted = false;
        this.screen = game;
        this.type = 0;
        this.team = team;
        this.label = text;
        this.action = action;
    }

    public RowItem(ManagerGame game, String text, int team, int action, int detailFlag) {
        this.height = 8;
        this.label = null;
        this.highlighted = false;
        this.screen = game;
        this.type = 13;
        this.team = team;
        this.label = text;
        this.action = action;
        this.height += detailFlag;
    }

    public RowItem(ManagerGame game, int type, int index, int action) {
        this.height = 8;
        this.label = null;
        this.highlighted = false;
        this.screen = game;
        this.type = type;
        this.index = index;
        this.action = action;
        if (type == 7 || type == 15) {
            this.height = 18;
        } else if (type == 19) {
            this.height = 34;
        } else if (type == 21) {
            this.height = 10;
        } else if (type == 8) {
            long fixture = (index >= 0) ? ManagerGame.getCupTies(game)[index] : ManagerGame.getLastMatch(game);
            this.height = 18;
            if (game.getBits(fixture, 44, 7) >= 4 && ManagerGame.getTurn(game) == 0 && ManagerGame.isSecondLeg(game)) {
                this.height += 8;
            }
            if (game.getField(fixture, 42)) {
                this.height += 8;
            }
        } else if (type == 6 || type == 9 || type == 14) {
            this.height = 12;
        }
    }

    public void paint(Graphics g, int y) {
        if (this.highlighted) {
            int clearHeight = this.type == 13 ? 9 : this.height + 1;
            g.setColor(0x6666ff);
            g.fillRect(0, y, this.screen.screenWidth, clearHeight);
        }
        if (this.type == 0 || this.type == 13) {
            ManagerGame.setSpeed(this.screen, this.team);
            ManagerGame.drawTextStatic(this.screen, g, this.label, 0, y);
            ManagerGame.setSpeed(this.screen, 0);
            return;
        }
        if (this.type == 12) {
            paintActions(g, y);
        } else if (this.type == 1) {
            paintPlayerRow(g, y, 0, ManagerGame.getPlayers(this.screen)[this.index]);
        } else if (this.type == 3) {
            paintPlayerRow(g, y, 1, ManagerGame.getPlayers(this.screen)[this.index]);
        } else if (this.type == 16) {
            paintPlayerRow(g, y, 2, ManagerGame.getPlayers(this.screen)[this.index]);
        } else if (this.type == 2) {
            paintHeader(g, y, "PICK TEAM");
        } else if (this.type == 4) {
            paintHeader(g, y, "TRANSFER");
        } else if (this.type == 17) {
            paintHeader(g, y, "FOR SALE");
        } else if (this.type == 11) {
            paintRatings(g, y);
        } else if (this.type == 5) {
            paintStats(g, y);
        } else if (this.type == 6) {
            paintDivisionHeader(g, y);
        } else if (this.type == 7) {
            paintFixture(g, y, true);
        } else if (this.type == 8) {
            paintFixture(g, y, false);
        } else if (this.type == 15) {
            paintNextMatch(g, y);
        } else if (this.type == 9) {
            paintLeagueHeader(g, y);
        } else if (this.type == 14) {
            paintCupRound(g, y);
        } else if (this.type == 10) {
            paintPicked(g, y);
        } else if (this.type == 18) {
            paintSelectionName(g, y);
        } else if (this.type == 19) {
            paintBid(g, y);
        } else if (this.type == 20) {
            paintTeamLabel(g, y);
        } else if (this.type == 21) {
            paintBank(g, y);
        } else if (this.type == 22) {
            paintTotal(g, y);
        }
    }

    private void paintTotal(Graphics g, int y) {
        ManagerGame.setSpeed(this.screen, 3);
        ManagerGame.drawTextStatic(this.screen, g, "TOTAL BID", 0, y);
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.formatUnits(ManagerGame.totalBid(this.screen)), 70, y);
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintBank(Graphics g, int y) {
        ManagerGame.setSpeed(this.screen, 3);
        ManagerGame.drawTextStatic(this.screen, g, "BANK", 0, y);
        int money = this.screen.getMoney(ManagerGame.getTeamData(this.screen)[ManagerGame.getUserTeam(this.screen)]);
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.formatUnits(money / 10000), 35, y);
        g.setColor(0xffffff);
        g.drawLine(0, y + 9, this.screen.screenWidth - 1, y + 9);
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintTeamLabel(Graphics g, int y) {
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(this.index), 0, y);
    }

    private void paintActions(Graphics g, int y) {
        ManagerGame.setSpeed(this.screen, 3);
        if (this.index == 0) {
            paintSoftKeys(g, y, "SELECT", null, "EXIT");
        } else if (this.index == 1) {
            paintSoftKeys(g, y, "PICK", (ManagerGame.getNextMatch(this.screen) == -1) ? null : "", "BACK");
        } else if (this.index == 2) {
            paintSoftKeys(g, y, "T-LIST", null, "BACK");
        } else if (this.index == 3) {
            paintSoftKeys(g, y, null, "", "BACK");
        } else if (this.index == 4) {
            paintSoftKeys(g, y, null, "", "BACK");
        } else if (this.index == 5) {
            paintSoftKeys(g, y, null, null, "BACK");
        } else if (this.index == 6) {
            paintSoftKeys(g, y, null, null, "EXIT");
        } else if (this.index == 7) {
            paintSoftKeys(g, y, "", null, "BACK");
            ManagerGame.setSpeed(this.screen, 0);
            paintSoftKeys(g, y, null, "", null);
        } else if (this.index == 8) {
            paintSoftKeys(g, y, "SUBMIT", "", "CANCEL");
        } else if (this.index == 9) {
            paintSoftKeys(g, y, "ACCEPT", null, "EXIT");
        } else if (this.index == 10) {
            paintSoftKeys(g, y, "CONTINUE", null, null);
        }
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintSoftKeys(Graphics g, int y, String left, String middle, String right) {
        if (left != null) {
            ManagerGame.drawTextStatic(this.screen, g, left, 0, y);
        }
        if (middle != null) {
            ManagerGame.drawTextStatic(this.screen, g, middle, (this.screen.screenWidth - middle.length() * 7) / 2, y);
        }
        if (right != null) {
            ManagerGame.drawTextStatic(this.screen, g, right, (this.screen.screenWidth - right.length() * 7) - 1, y);
        }
    }

    private void paintPlayerRow(Graphics g, int y, int mode, long fixture) {
        int icon = 3;
        if (this.screen.getBits(fixture, 43, 3) > 0) {
            icon = 18;
        } else if (this.screen.getBits(fixture, 41, 3) > 0) {
            icon = 17;
        } else if (mode == 0 && this.screen.getField(fixture, 40)) {
            icon = 16;
        }
        if (mode == 1 && this.screen.getField(fixture, 45)) {
            icon = 19;
        } else if (mode == 2 && this.screen.getField(fixture, 59)) {
            icon = 24;
        }
        ManagerGame.drawGlyphStatic(this.screen, g, (char) icon, 0, y);
        int condition = this.screen.getBits(fixture, 38, 3);
        ManagerGame.drawGlyphStatic(this.screen, g, (char) (20 + condition), 8, y);
        ManagerGame.setSpeed(this.screen, 0);
        if (mode == 0) {
            if (this.screen.getField(fixture, 45)) {
                ManagerGame.setSpeed(this.screen, 2);
            }
        } else if (mode == 1 && this.screen.getField(fixture, 40)) {
            ManagerGame.setSpeed(this.screen, 1);
        }
        ManagerGame.drawTextStatic(this.screen, g, this.screen.playerName(fixture), 16, y);
        ManagerGame.setSpeed(this.screen, 0);
        int attackRating = this.screen.getBits(fixture, 13, 31) / 4;
        ManagerGame.drawGlyphStatic(this.screen, g, (char) (6 + attackRating), 70, y);
        int defendRating = this.screen.getBits(fixture, 18, 31) / 4;
        ManagerGame.drawGlyphStatic(this.screen, g, (char) (11 + defendRating), 79, y);
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(fixture, 23, 63), 2, 88, y);
        ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(fixture, 29, 63), 2, 104, y);
        if (this.screen.getBits(fixture, 43, 3) > 0) {
            ManagerGame.drawGlyphStatic(this.screen, g, '\u0004', 120, y);
        } else if (this.screen.getBits(fixture, 35, 7) % 2 == 1) {
            ManagerGame.drawGlyphStatic(this.screen, g, '\u0005', 120, y);
        }
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintBid(Graphics g, int y) {
        long result = ManagerGame.getOffers(this.screen)[this.index];
        int matchIndex = this.screen.getBits(result, 6, 2047);
        long fixture = ManagerGame.getPlayers(this.screen)[matchIndex];
        paintPlayerRow(g, y, 0, fixture);
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(this.screen.getBits(result, 0, 63)), 0, y + 8);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.formatUnits(this.screen.getBits(result, 17, ManagerGame.UNITS)), 0, y + 16);
        if (this.screen.getField(result, 45)) {
            ManagerGame.drawTextStatic(this.screen, g, "ACCEPT", 43, y + 24);
        } else {
            ManagerGame.setSpeed(this.screen, 3);
            ManagerGame.drawTextStatic(this.screen, g, "REJECT", 43, y + 24);
        }
        ManagerGame.setSpeed(this.screen, 0);
        ManagerGame.drawTextStatic(this.screen, g, "VALUE", 92, y + 8);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.formatMoney(fixture), 85, y + 16);
    }

    private void paintPicked(Graphics g, int y) {
        if (ManagerGame.getMenuState(this.screen) == 1) {
            ManagerGame.drawNumberStatic(this.screen, g, ManagerGame.getPicked(this.screen), 2, 0, y);
            ManagerGame.setSpeed(this.screen, 2);
            ManagerGame.drawTextStatic(this.screen, g, "PICKED", 14, y);
        } else if (ManagerGame.getMenuState(this.screen) == 2) {
            ManagerGame.drawNumberStatic(this.screen, g, ManagerGame.getListed(this.screen), 1, 0, y);
            ManagerGame.setSpeed(this.screen, 2);
            ManagerGame.drawTextStatic(this.screen, g, "TLISTED", 7, y);
        }
        RowItem selected = (RowItem) ManagerGame.getMenuItems(this.screen).elementAt(ManagerGame.getSelected(this.screen));
        if (selected.type == 1 || selected.type == 3 || selected.type == 16) {
            long fixture = ManagerGame.getPlayers(this.screen)[selected.index];
            ManagerGame.setSpeed(this.screen, 2);
            ManagerGame.drawTextStatic(this.screen, g, this.screen.getBits(fixture, 35, 7) + "", 113, y);
            if (selected.type == 16) {
                if (this.screen.getField(fixture, 59)) {
                    ManagerGame.setSpeed(this.screen, 1);
                    int offer = ManagerGame.findOfferStatic(this.screen, ManagerGame.getUserTeam(this.screen), selected.index);
                    if (offer != -1) {
                        long result = ManagerGame.getOffers(this.screen)[offer];
                        ManagerGame.drawTextStatic(this.screen, g, this.screen.formatUnits(this.screen.getBits(result, 17, ManagerGame.UNITS)), 0, y);
                    }
                } else {
                    ManagerGame.setSpeed(this.screen, 0);
                    ManagerGame.drawTextStatic(this.screen, g, "", 0, y);
                }
            }
            ManagerGame.setSpeed(this.screen, 0);
            ManagerGame.drawTextStatic(this.screen, g, this.screen.formatMoney(fixture), 65, y);
        }
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintSelectionName(Graphics g, int y) {
        RowItem selected = (RowItem) ManagerGame.getMenuItems(this.screen).elementAt(ManagerGame.getSelected(this.screen));
        if (selected.type == 16) {
            long fixture = ManagerGame.getPlayers(this.screen)[selected.index];
            ManagerGame.setSpeed(this.screen, 0);
            ManagerGame.drawTextStatic(this.screen, g, this.screen.playerName(fixture), 0, y);
            int teamIndex = this.screen.getBits(fixture, 46, 63);
            ManagerGame.setTeamColor(this.screen, teamIndex);
            ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(teamIndex), 57, y);
            ManagerGame.setSpeed(this.screen, 0);
        }
    }

    private void paintHeader(Graphics g, int y, String name) {
        ManagerGame.setSpeed(this.screen, 3);
        ManagerGame.drawTextStatic(this.screen, g, name, 0, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 70, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 79, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 88, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 104, y);
        ManagerGame.setSpeed(this.screen, 0);
    }

    private int classify(int value, int upper, int lower) {
        if (value >= 8) return 0;
        if (value >= upper) return 1;
        if (value >= 0) return 2;
        if (value > lower) return 3;
        if (value > -8) return 4;
        return 5;
    }

    private void paintRatings(Graphics g, int y) {
        if (this.index == 0) {
            int teamIndex = (ManagerGame.getMatchSide(this.screen) == 1) ? ManagerGame.getOpponent(this.screen) : ManagerGame.getUserTeam(this.screen);
            ManagerGame.setTeamColor(this.screen, teamIndex);
            ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(teamIndex), 2, y);
        } else if (this.index == 8) {
            int teamIndex = (ManagerGame.getMatchSide(this.screen) == 1) ? ManagerGame.getUserTeam(this.screen) : ManagerGame.getOpponent(this.screen);
            ManagerGame.setTeamColor(this.screen, teamIndex);
            String name = this.screen.teamName(teamIndex);
            ManagerGame.drawTextStatic(this.screen, g, name, (this.screen.screenWidth - 3) - name.length() * 7, y);
        } else if (this.index == 9) {
            int slot = ManagerGame.getSelected(this.screen) - 2;
            if (slot < 0 || slot >= 7) {
                ManagerGame.setSpeed(this.screen, 2);
                ManagerGame.drawTextStatic(this.screen, g, "HIGHLIGHT A", 1, y);
            } else {
                ManagerGame.setSpeed(this.screen, 3);
                ManagerGame.drawTextStatic(this.screen, g, ManagerGame.getCategoryNames()[slot], 0, y);
            }
        } else if (this.index > 9) {
            int slot = ManagerGame.getSelected(this.screen) - 2;
            String text;
            if (slot >= 0 && slot < 7) {
                int diffA = ManagerGame.getOpponentRatings(this.screen)[slot] - ManagerGame.getPickRatings(this.screen)[slot];
                int diffB = ManagerGame.getOpponentRatings(this.screen)[slot] - ManagerGame.getBestRatings(this.screen)[slot];
                int homeThreshold = (ManagerGame.getMatchSide(this.screen) == 1) ? 4 : 3;
                int awayThreshold = (ManagerGame.getMatchSide(this.screen) == 0) ? -4 : -3;
                int homeLevel = classify(diffA, homeThreshold, awayThreshold);
                int awayLevel = classify(diffB, homeThreshold, awayThreshold);
                ManagerGame.setSpeed(this.screen, 1);
                // Outcome texts hold two parts separated by '#'
                text = ManagerGame.getOutcomeNames()[homeLevel * 6 + awayLevel];
                if (text != null) {
                    int sep = text.indexOf("#");
                    if (this.index == 10) {
                        if (sep >= 0) {
                            text = text.substring(0, sep);
                        }
                    } else if (sep >= 0) {
                        text = text.substring(sep + 1);
                    } else {
                        text = null;
                    }
                }
                ManagerGame.setSpeed(this.screen, 1);
            } else {
                text = (this.index == 10) ? "CATEGORY TO" : "VIEW DETAILS";
                ManagerGame.setSpeed(this.screen, 2);
            }
            if (text != null) {
                ManagerGame.drawTextStatic(this.screen, g, text, 1, y);
            }
        } else {
            int slot = this.index - 1;
            g.setColor(0x0000ff);
            g.fillRect((this.screen.screenWidth / 2) - 15, y, 29, 9);
            ManagerGame.setSpeed(this.screen, 2);
            ManagerGame.drawTextStatic(this.screen, g, ManagerGame.getCategoryLabels()[slot], (this.screen.screenWidth / 2) - 15, y);
            int from;
            int to;
            if (ManagerGame.getMatchSide(this.screen) == 1) {
                from = ManagerGame.getOpponentRatings(this.screen)[slot] - ManagerGame.getBestRatings(this.screen)[slot];
                to = ManagerGame.getOpponentRatings(this.screen)[slot] - ManagerGame.getPickRatings(this.screen)[slot];
            } else {
                from = ManagerGame.getPickRatings(this.screen)[slot] - ManagerGame.getOpponentRatings(this.screen)[slot];
                to = ManagerGame.getBestRatings(this.screen)[slot] - ManagerGame.getOpponentRatings(this.screen)[slot];
            }
            int lowEdgeColor;
            int lowColor;
            int highEdgeColor;
            int highColor;
            if (ManagerGame.getMatchSide(this.screen) == 1) {
                lowEdgeColor = 0xFF8888;
                lowColor = 0xFF0000;
                highEdgeColor = 0xFFFF00;
                highColor = 0x00FF00;
            } else {
                lowEdgeColor = 0xFFFF00;
                lowColor = 0x00FF00;
                highEdgeColor = 0xFF8888;
                highColor = 0xFF0000;
            }
            int highEdge = (ManagerGame.getMatchSide(this.screen) == 2) ? 3 : 4;
            if (to < 20 - (this.screen.screenWidth / 4)) {
                to = 20 - (this.screen.screenWidth / 4);
            }
            if (from > (this.screen.screenWidth / 4) - 20) {
                from = (this.screen.screenWidth / 4) - 20;
            }
            // Draw the range as a bar of 4-pixel segments around the centred label
            for (int i = from; i <= to; i++) {
                g.setColor(0xffffff);
                if (i == 0) {
                    g.fillRect((this.screen.screenWidth / 2) - 16, y + 1, 1, 7);
                    g.fillRect((this.screen.screenWidth / 2) + 14, y + 1, 1, 7);
                } else if (i < 0) {
                    if (i == -3) {
                        g.setColor(lowEdgeColor);
                    } else if (i < -3) {
                        g.setColor(lowColor);
                    }
                    g.fillRect((this.screen.screenWidth / 2) - 16 + i * 4, y + 1, 3, 7);
                } else {
                    if (i == highEdge) {
                        g.setColor(highEdgeColor);
                    } else if (i > highEdge) {
                        g.setColor(highColor);
                    }
                    g.fillRect((this.screen.screenWidth / 2) + 12 + i * 4, y + 1, 3, 7);
                }
            }
        }
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintStats(Graphics g, int y) {
        long row = ManagerGame.getTable(this.screen)[this.index];
        int teamIndex = this.screen.getBits(row, 0, 63);
        ManagerGame.setTeamColor(this.screen, teamIndex);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(teamIndex), 2, y);
        ManagerGame.setSpeed(this.screen, 2);
        ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(row, 6, 255), 3, 70, y);
        ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(row, 14, 255), 3, 88, y);
        ManagerGame.setSpeed(this.screen, 0);
        ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(row, 22, 127), 2, 113, y);
    }

    private void paintDivisionHeader(Graphics g, int y) {
        y = y + 1;
        ManagerGame.drawTextStatic(this.screen, g, "DIVISION " + (this.index + 1), 0, y);
        ManagerGame.setSpeed(this.screen, 1);
        ManagerGame.drawTextStatic(this.screen, g, "", 84, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 102, y);
        ManagerGame.drawTextStatic(this.screen, g, "", 113, y);
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintNextMatch(Graphics g, int y) {
        if (ManagerGame.getNextMatch(this.screen) != -1L) {
            ManagerGame.setSpeed(this.screen, 3);
            ManagerGame.drawTextStatic(this.screen, g, "NEXT MATCH", 0, y);
            int userDivision = this.screen.getBits(ManagerGame.getNextMatch(this.screen), 44, 7);
            ManagerGame.setSpeed(this.screen, 1);
            ManagerGame.drawTextStatic(this.screen, g, (userDivision < 4) ? ("DIV " + (userDivision + 1)) : ((ManagerGame.getTurn(this.screen) == 0) ? "" : ""), 77, y);
            ManagerGame.setSpeed(this.screen, 0);
            ManagerGame.drawTextStatic(this.screen, g, (ManagerGame.getMatchSide(this.screen) == 2) ? "NEUTRAL" : ((ManagerGame.getMatchSide(this.screen) == 0) ? "HOME" : "AWAY"), 2, y + 8);
            ManagerGame.setTeamColor(this.screen, ManagerGame.getOpponent(this.screen));
            ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(ManagerGame.getOpponent(this.screen)), 57, y + 8);
        } else {
            ManagerGame.setSpeed(this.screen, 1);
            ManagerGame.drawTextStatic(this.screen, g, "NO MATCH", 0, y);
            ManagerGame.drawTextStatic(this.screen, g, "", 0, y + 8);
        }
        g.setColor(0xffffff);
        g.drawLine(0, y + 17, this.screen.screenWidth - 1, y + 17);
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintFixture(Graphics g, int y, boolean results) {
        long row = (this.index >= 0) ? (results ? ManagerGame.getLeagueFixtures(this.screen) : ManagerGame.getCupTies(this.screen))[this.index] : ManagerGame.getLastMatch(this.screen);
        int homeIndex = this.screen.getBits(row, 0, 63);
        ManagerGame.setTeamColor(this.screen, homeIndex);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(homeIndex), 2, y + 1);
        int awayIndex = this.screen.getBits(row, 6, 63);
        ManagerGame.setTeamColor(this.screen, awayIndex);
        ManagerGame.drawTextStatic(this.screen, g, this.screen.teamName(awayIndex), 2, y + 9);
        if (this.screen.getField(row, 43)) {
            ManagerGame.setSpeed(this.screen, 2);
            int homeGoals = this.screen.getBits(row, 12, 15);
            int awayGoals = this.screen.getBits(row, 16, 15);
            ManagerGame.drawNumberStatic(this.screen, g, homeGoals, 2, 74, y + 1);
            ManagerGame.drawNumberStatic(this.screen, g, awayGoals, 2, 74, y + 9);
            ManagerGame.setSpeed(this.screen, 3);
            ManagerGame.drawTextStatic(this.screen, g, "", 99, y + 1);
            ManagerGame.setSpeed(this.screen, 1);
            ManagerGame.drawNumberStatic(this.screen, g, this.screen.getBits(row, 26, 65535), 5, 92, y + 9);
            if (this.screen.getBits(row, 44, 7) >= 4 && ManagerGame.getTurn(this.screen) == 0 && ManagerGame.isSecondLeg(this.screen)) {
                int aggHome = homeGoals + this.screen.getBits(row, 47, 15);
                int aggAway = awayGoals + this.screen.getBits(row, 51, 15);
                y += 8;
                ManagerGame.setSpeed(this.screen, 0);
                ManagerGame.drawTextStatic(this.screen, g, aggHome + "-" + aggAway, 12, y + 9);
            }
            if (this.screen.getField(row, 42)) {
                ManagerGame.setSpeed(this.screen, 3);
                ManagerGame.drawTextStatic(this.screen, g, "AFTER EXTRA TIME", 12, y + 17);
            }
        } else if (this.screen.getBits(row, 44, 7) >= 4 && ManagerGame.getTurn(this.screen) == 0 && ManagerGame.isSecondLeg(this.screen)) {
            ManagerGame.setSpeed(this.screen, 2);
            ManagerGame.drawTextStatic(this.screen, g, "(" + this.screen.getBits(row, 47, 15) + ")", 74, y + 1);
            ManagerGame.drawTextStatic(this.screen, g, "(" + this.screen.getBits(row, 51, 15) + ")", 74, y + 9);
        }
        ManagerGame.setSpeed(this.screen, 0);
    }

    private void paintLeagueHeader(Graphics g, int y) {
        y = y + 1;
        if (this.index < 4) {
            ManagerGame.drawTextStatic(this.screen, g, "DIVISION " + (this.index + 1), 0, y);
        } else {
            ManagerGame.drawTextStatic(this.screen, g, (ManagerGame.getTurn(this.screen) == 0) ? "LEAGUE CUP" : "", 0, y);
        }
    }

    private void paintCupRound(Graphics g, int y) {
        y = y + 1;
        String round = ManagerGame.getCupRoundNames()[ManagerGame.getCupRound(this.screen)];
        boolean leaguePhase = ManagerGame.getCupRound(this.screen) < 4;
        if (leaguePhase) {
            if (ManagerGame.getTurn(this.screen) == 0) {
                round += " " + (ManagerGame.isSecondLeg(this.screen) ? "" : "");
            } else if (ManagerGame.isSecondLeg(this.screen)) {
                round += " REPLAYS";
            }
        }
        ManagerGame.setSpeed(this.screen, 2);
        ManagerGame.drawTextStatic(this.screen, g, round, 0, y);
        ManagerGame.setSpeed(this.screen, 0);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void onAction() {
        if (this.action >= 0 && this.action < 100) {
            ManagerGame.setMenuState(this.screen, this.action);
            ManagerGame.setMenuItems(this.screen, null);
        } else if (this.action == 107) {
            ManagerGame.callHandleOk(this.screen);
        } else if (this.action == 100) {
            long fixture = ManagerGame.getPlayers(this.screen)[this.index];
            if (this.screen.getBits(fixture, 41, 15) == 0) {
                boolean flag = !this.screen.getField(fixture, 40);
                ManagerGame.getPlayers(this.screen)[this.index] = this.screen.setFlag(fixture, 40, flag);
                ManagerGame.addPicked(this.screen, flag ? 1 : -1);
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getSelected(this.screen), true));
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getMenuItems(this.screen).size() - 2, true));
            }
        } else if (this.action == 101) {
            long fixture = ManagerGame.getPlayers(this.screen)[this.index];
            boolean flag = !this.screen.getField(fixture, 45);
            ManagerGame.getPlayers(this.screen)[this.index] = this.screen.setFlag(fixture, 45, flag);
            ManagerGame.addListed(this.screen, flag ? 1 : -1);
            ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getSelected(this.screen), true));
            ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getMenuItems(this.screen).size() - 2, true));
        } else if (this.action == 103) {
            long fixture = ManagerGame.getPlayers(this.screen)[this.index];
            boolean create = !this.screen.getField(fixture, 59);
            if (create) {
                int value = this.screen.offerAmount(fixture);
                int wealth = this.screen.getMoney(ManagerGame.getTeamData(this.screen)[ManagerGame.getUserTeam(this.screen)]) / 10000 - ManagerGame.totalBid(this.screen);
                if (value > wealth) {
                    value = wealth;
                }
                if (value > 0) {
                    ManagerGame.addOfferStatic(this.screen, ManagerGame.getUserTeam(this.screen), this.index, value);
                    ManagerGame.setMenuState(this.screen, 22);
                    ManagerGame.setMenuItems(this.screen, null);
                    ManagerGame.setBidPlayer(this.screen, this.index);
                }
            } else {
                ManagerGame.removeOfferStatic(this.screen, ManagerGame.getUserTeam(this.screen), this.index);
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getSelected(this.screen), true));
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getMenuItems(this.screen).size() - 2, true));
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getMenuItems(this.screen).size() - 5, true));
            }
        } else if (this.action == 104) {
            ManagerGame.setRestoreRequested(this.screen, true);
            ManagerGame.setMenuState(this.screen, ManagerGame.getContinueState(this.screen));
            ManagerGame.setMenuItems(this.screen, null);
        } else if (this.action == 105) {
            long offer = ManagerGame.getOffers(this.screen)[this.index];
            int player = this.screen.getBits(offer, 6, 2047);
            if (this.screen.getField(offer, 45)) {
                ManagerGame.getOffers(this.screen)[this.index] = this.screen.setBits(offer, 45, 3, 2);
                ManagerGame.setItemFlags(this.screen, this.screen.setFlag(ManagerGame.getItemFlags(this.screen), ManagerGame.getSelected(this.screen), true));
            } else {
                ManagerGame.getOffers(this.screen)[this.index] = this.screen.setBits(offer, 45, 3, 1);
                for (int i = 0; i < ManagerGame.getOfferCount(this.screen); i++) {
                    if (i != this.index) {
                        long other = ManagerGame.getOffers(this.screen)[i];
                        if (this.screen.getBits(other, 6, 2047) == player) {
                            ManagerGame.getOffers(this.screen)[i] = this.screen.setBits(other, 45, 3, 2);
                        }
                    }
                }
                ManagerGame.setMenuDirty(this.screen, true);
            }
        } else if (this.action == 102) {
            ManagerGame.callTickMatches(this.screen);
            ManagerGame.setState(this.screen, 8);
            ManagerGame.callRunState(this.screen);
        } else if (this.action == 106) {
            ManagerGame.setUserTeam(this.screen, ManagerGame.getSelected(this.screen) - 1);
            ManagerGame.setState(this.screen, 7);
            ManagerGame.callRunState(this.screen);
        }
    }

    public static int getHeight(RowItem self) {
        return self.height;
    }

    public static int setHeight(RowItem self, int value) {
        self.height = value;
        return value;
    }
}
