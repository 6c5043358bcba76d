/*
 * Collects integer registrations into two lists and a map that share one buffer, creating each
 * collection on its first registration and appending to it afterwards. initParamList registers 3
 * in the column map, 10 in the key list, then 7 in the parameter list.
 */
package com.selnerio.jdbc;

final class ParamHolder {
    IntList paramList = null;
    IntMap rowMap = null;
    IntMap columnMap = null;
    IntList keyList = null;
    MimBuf buffer = null;

    ParamHolder(StatementContext session) {
    }

    // The arguments are not used; fixed sizes are registered instead.
    final void initParamList(int rows, int columns, int nullFlagArraySize) {
        registerIntPair(3, 10);

        if(paramList != null)
            paramList.add(7);
        else
            paramList = new IntList(buffer, 7);
    }

    final void registerInt(int operator) {
        if(columnMap != null)
            columnMap.add(operator);
        else
            columnMap = new IntMap(buffer, operator);
    }

    final void registerIntPair(int longPrefix, int shortPrefix) {
        registerInt(longPrefix);
        if(keyList != null)
            keyList.add(shortPrefix);
        else
            keyList = new IntList(buffer, shortPrefix);
    }

    /**
     * keyList starts null, so calling this before any pair is registered throws
     * NullPointerException.
     */
    final IntList prepareKeyList(boolean flag) {
        keyList.complete(true);
        return keyList;
    }
}
