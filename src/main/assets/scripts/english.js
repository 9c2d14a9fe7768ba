/*
 * The Fill question's page script (FillQuestionFragment writes the markup and calls these functions).
 *
 * Markup:
 *   hint mode:  blanks  <span class="android-data-fill ..." android-data-fill="answer"></span>
 *               words   <span class="android-word" android-data-fill="word">word</span>
 *               Tapping a word puts it in the first empty blank; tapping a filled blank gives the word back.
 *   edit mode:  blanks  <input class="android-data-edit" android-data-fill="answer"/>
 * A blank's answer may list alternatives separated by "|".
 *
 * setExactlyAllowDeny("<exactly>,<allow>,<deny>"):
 *   exactly  "true": an answer must match character for character (outer spaces aside);
 *            otherwise case and spaces are ignored.
 *   allow    answers ("|"-separated) also accepted in any blank.
 *   deny     answers ("|"-separated) refused in any blank, even if they would match.
 *
 * Calls back JSInterface.isFilled(boolean) / isEdited(boolean) when every blank has an answer or not,
 * JSInterface.showText(String) with the given answers, and JSInterface.getResult(boolean) after a check.
 */
(function () {
    var exactly = false, allow = [], deny = [], disabled = false;

    function bridge() { return window.JSInterface || null; }

    function splitAlternatives(s) {
        var out = [], parts = (s || '').split('|');
        for (var i = 0; i < parts.length; i++) {
            if (parts[i].replace(/\s+/g, '') !== '') out.push(parts[i]);
        }
        return out;
    }

    function normalize(s) {
        s = (s || '').replace(/\u00a0/g, ' ').trim();
        return exactly ? s : s.replace(/\s+/g, '').toLowerCase();
    }

    function inList(answer, list) {
        var a = normalize(answer);
        for (var i = 0; i < list.length; i++) {
            if (normalize(list[i]) === a) return true;
        }
        return false;
    }

    function isRight(answer, expected) {
        if (normalize(answer) === '') return false;
        if (inList(answer, deny)) return false;
        return inList(answer, splitAlternatives(expected)) || inList(answer, allow);
    }

    function blanks() { return document.querySelectorAll('span.android-data-fill'); }
    function inputs() { return document.querySelectorAll('input.android-data-edit'); }

    function allAnswered(nodes, valueOf) {
        if (nodes.length === 0) return false;
        for (var i = 0; i < nodes.length; i++) {
            if (normalize(valueOf(nodes[i])) === '') return false;
        }
        return true;
    }

    function blankText(b) { return b.textContent; }
    function inputText(i) { return i.value; }

    function reportFilled() {
        var n = bridge();
        if (n) n.isFilled(allAnswered(blanks(), blankText));
    }

    function reportEdited() {
        var n = bridge();
        if (n) n.isEdited(allAnswered(inputs(), inputText));
    }

    function grade(nodes, valueOf) {
        var all = nodes.length > 0, given = [];
        for (var i = 0; i < nodes.length; i++) {
            var value = valueOf(nodes[i]), ok = isRight(value, nodes[i].getAttribute('android-data-fill'));
            given.push(value);
            nodes[i].classList.remove('android-true');
            nodes[i].classList.remove('android-false');
            nodes[i].classList.add(ok ? 'android-true' : 'android-false');
            if (!ok) all = false;
        }
        var n = bridge();
        if (n) {
            n.showText(given.join(' | '));
            n.getResult(all);
        }
        return all;
    }

    function onWordTap(word) {
        if (disabled || word.classList.contains('android-used')) return;
        var list = blanks();
        for (var i = 0; i < list.length; i++) {
            if (!list[i].wordSource) {
                list[i].textContent = word.getAttribute('android-data-fill');
                list[i].wordSource = word;
                word.classList.add('android-used');
                break;
            }
        }
        reportFilled();
    }

    function onBlankTap(blank) {
        if (disabled || !blank.wordSource) return;
        blank.wordSource.classList.remove('android-used');
        blank.wordSource = null;
        blank.textContent = '';
        reportFilled();
    }

    // delegated, so the page may be bound before or after its markup is parsed
    function hasClass(el, name) {
        return el && el.classList && el.classList.contains(name);
    }

    document.addEventListener('click', function (e) {
        var el = e.target;
        while (el && el !== document.body && !hasClass(el, 'android-word') && !hasClass(el, 'android-data-fill')) {
            el = el.parentNode;
        }
        if (hasClass(el, 'android-word')) onWordTap(el);
        else if (hasClass(el, 'android-data-fill')) onBlankTap(el);
    });

    document.addEventListener('input', function (e) {
        if (hasClass(e.target, 'android-data-edit')) reportEdited();
    }, true);

    document.addEventListener('keydown', function (e) {
        if (e.keyCode === 13 && hasClass(e.target, 'android-data-edit')) e.target.blur();
    });

    window.setExactlyAllowDeny = function (str) {
        var parts = String(str || '').split(',');
        exactly = parts[0] === 'true';
        // allow may itself hold commas; deny is the last field
        var denyText = parts.length > 2 ? parts[parts.length - 1] : '';
        var allowText = parts.length > 2 ? parts.slice(1, parts.length - 1).join(',') : (parts[1] || '');
        allow = splitAlternatives(allowText);
        deny = splitAlternatives(denyText);
    };

    window.checkFill = function () { return grade(blanks(), blankText); };

    window.checkEdit = function () { return grade(inputs(), inputText); };

    window.disableAll = function () {
        disabled = true;
        var edits = inputs();
        for (var i = 0; i < edits.length; i++) {
            edits[i].readOnly = true;
            edits[i].blur();
        }
        document.body.classList.add('android-disabled');
    };
})();
