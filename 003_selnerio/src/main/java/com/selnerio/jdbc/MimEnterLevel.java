/*
 * Keeps a tree of nested levels, each holding the statements opened at that level. enter moves
 * down to a child keyed by id, creating it when it is absent or has already been left. leave
 * closes the statements of a level and its whole subtree, then returns the parent. add registers a
 * statement with the current level, and the parent link lets a caller walk back up one level per
 * leave.
 */
package com.selnerio.jdbc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// This class is used to handle enters/levels/leaves of the driver.

final class MimEnterLevel {
    int                     enterId;
    MimEnterLevel           father;
    protected Hashtable     nextLevels;
    protected Vector        enterStatements;

    // --- Constructor -------------------------------------------------------

    MimEnterLevel(int enterId, MimEnterLevel father) {
        this.enterId = enterId;
        nextLevels      = new Hashtable(2);
        enterStatements = new Vector(2);
        this.father =     father;
    }

    // --- enter -------------------------------------------------------------

    MimEnterLevel enter( boolean delete, int enterId) {
        MimEnterLevel theNextLevel;

        theNextLevel = (MimEnterLevel)nextLevels.get(new Integer(enterId));
        // A child whose enterStatements is null has already been left, so it is replaced by a
        // fresh level with the same id rather than reused.
        if (theNextLevel == null || theNextLevel.enterStatements == null) {
            theNextLevel = new MimEnterLevel(enterId, this);
            nextLevels.put(new Integer(enterId), theNextLevel);
        }

        for (int i=0; i<enterStatements.size(); i++) {
            Statement sti  = (Statement)enterStatements.elementAt(i);
        }
        return theNextLevel;
    }

    // --- leave -------------------------------------------------------------

    MimEnterLevel leave(boolean delete) {
        // Children and statements are released only when delete is false; with true this level is
        // left untouched and only the parent is returned.
        if (!delete) {
            // The following loop goes through and destroys all branches
            // in the enter tree below this one

            {
                Enumeration  theNextLevels = nextLevels.elements();

                while (theNextLevels.hasMoreElements()) {
                    MimEnterLevel theNextEnterLevel
                    = (MimEnterLevel)theNextLevels
                      .nextElement();
                    // Each child first tears down its own subtree, so the whole tree below is
                    // closed before this level's own statements.
                    theNextEnterLevel.leave( false );
                }
            }

            // Release all ressources.
            nextLevels      = null;

            for (int i=0; i<enterStatements.size(); i++) {
                ((Statement)enterStatements.elementAt(i))
                .closeCurrentResult(293);
            }
            enterStatements = null;

        }
        return father;
    }

    // --- add ---------------------------------------------------------------

    void add(Statement stmt) {
        enterStatements.addElement(stmt);
    }

}
