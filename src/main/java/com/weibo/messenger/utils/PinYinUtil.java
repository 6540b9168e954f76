/*
 * Matches a search filter against a name by word starts, backtracking over alternative match
 * positions kept on a stack. Before any match, only the first character or a character right after
 * a space can match. Once a character has matched, later filter characters may also match anywhere
 * in the rest of the current word. For "ab cd", the filters "ac" and "ab" match but "b" does not.
 */
package com.weibo.messenger.utils;

import android.util.Pair;

import java.util.Stack;

public class PinYinUtil {
    /**
     * Holds a (filter index, name position) pair for every candidate indexsOf found. match clears
     * it first, so one instance can't serve overlapping calls.
     */
    private Stack<Pair<Integer, Integer>> currentIndexes = new Stack<Pair<Integer, Integer>>();
    
    /**
     * 比较查找的名称和需要匹配的字符
     * @param userName 需要匹配的字符串 
     * @param filter 需要查找的字符
     * @return 匹配返回true,否则返回false
     */
    public boolean match(String userName, String filter){
        if(filter.length() == 0) return true;
        if(userName.length() == 0) return false;
        
        while(!currentIndexes.isEmpty()){
            currentIndexes.pop();
        }
        int start = 0;
        for(int i = 0; i < filter.length(); ++i){
            if(filter.charAt(i) == ' '){
                continue;
            }else{
                if(!indexsOf(userName, filter.charAt(i), i, start)){
                    // Backtracks: pops an earlier candidate, moves to the filter character after
                    // that candidate's owner, and searches on from just past its position.
                    if(currentIndexes.size() == 0) return false;
                    Pair<Integer, Integer> p = currentIndexes.pop();
                    i = p.first;
                    start = p.second + 1;
                }else{
                    // The top pair is the furthest candidate; nearer ones stay on the stack as
                    // backtrack points.
                    Pair<Integer, Integer> p = currentIndexes.pop();
                    start = p.second + 1;
                }
            }
        }
        return true;
    }
    
    /**
     * search given letter in userName
     * @param userName
     * @param letter
     * @return
     */
    public boolean indexsOf(String userName, char letter, int index, int start) {
        boolean success = false;
        boolean largerTwo = false;
        int len = userName.length();
        for (int i = start; i < len; ++i) {
            if (userName.charAt(i) == ' ') {
                ++i;
                if (i < len) {
                    if (userName.charAt(i) == letter) {
                        success = true;
                        currentIndexes.push(new Pair<Integer, Integer>(index, i));
                    }
                    largerTwo = true;
                }
            } else {
                // 从头查找时只匹配首字符
                if (!largerTwo && i < len && userName.charAt(i) == letter && (start != 0 || i <= 0)) {
                    largerTwo = false;
                    success = true;
                    currentIndexes.push(new Pair<Integer, Integer>(index, i));
                }
            }
        }
        return success;
    }

}
