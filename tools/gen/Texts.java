// Writes the string tables and the sounds the game reads:
//   /FLANG_<n>f, /FLANG_<n>s  (GameUtils.loadLanguage/getString; n = 0 English, 1 Spanish, 2 Portuguese)
//     f: u16 count, count x {u16 length, ISO-8859-1 bytes}; s: u16 0 (every string is in f).
//   /<NAME>.mid  (GameUtils.playSound names, played by Haptics as "audio/midi"): LOGO, MENU,
//     ING1-ING4, WINL, TRNS, LOSE; each a small Standard MIDI File, format 0.
// Texts given to GameScreen.setMessage: "<X" picks portrait X of FACE (A Ben, B Gwen,
// C Grandpa Max, D Vilgax; Z none) and the two characters backslash-n start a new page.
// A real newline breaks a line in wrapped texts. Accented letters are written only where
// the fonts FON0/FON1 already made in the same folder have a glyph for them; else they
// fall back to the plain letter, so every text stays readable.
// Run: javac -d /tmp/gen tools/gen/Texts.java && java -cp /tmp/gen Texts src/main/resources
public class Texts {

    /**
     * Size of S and the u16 count at the head of each FLANG_<n>f file. Ids run from 0 to COUNT-1,
     * so adding a string means raising this value: t() with a higher id throws
     * ArrayIndexOutOfBoundsException, and write() rejects any id below COUNT that was left unset.
     */
    static final int COUNT = 187;               // highest fixed string id is 186
    /**
     * One row per string id, filled only by t() in the static block. Column 0 is English, 1
     * Spanish and 2 Portuguese, the same index write() uses as the n of FLANG_<n>.
     */
    static final String[][] S = new String[COUNT][];

    // Menu node ids (OmnitrixScreen.buildNodes): the menu is a Hashtable keyed by their texts.
    static final int[] NODES = { 0, 3, 8, 27, 29, 35, 36, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 77, 82, 85, 86, 87, 88, 89, 92, 94,
            101, 102, 109, 113, 123, 124, 125, 132, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149 };

    private static void t(int id, String en, String es, String pt) {
        // A second t() call with the same id fails during class initialization, so a copied line
        // with a stale id stops the run before any file is written.
        if (S[id] != null) throw new IllegalStateException("string " + id + " twice");
        // The three texts are stored unfolded; fold() runs later in write(), once the fonts in the
        // target folder are known.
        S[id] = new String[] { en, es, pt };
    }

    static {
        // Id 0 is a menu node and has the same text as id 34 in all three languages. That is
        // allowed only because 34 is not in NODES; adding 34 there would make write() throw.
        t(0, "Credits", "Cr\u00e9ditos", "Cr\u00e9ditos");
        t(1, "OK", "Aceptar", "OK");
        t(2, "Boss", "Jefe", "Chefe");                                  // stageLabel: "Boss 1".."Boss 6"
        t(3, "Boss battles", "Jefes", "Chef\u00f5es");                       // replay a beaten boss stage
        t(4, "Four Arms clone", "Clon de Cuatro Brazos", "Clone do Quatro Bra\u00e7os"); // codes list: boss type 13
        t(5, "Kevin 11", "Kevin 11", "Kevin 11");                       // boss type 14
        t(6, "Ghostfreak", "Fantasm\u00e1tico", "Fantasm\u00e1tico");             // boss type 15
        t(7, "Vilgax", "Vilgax", "Vilgax");                             // boss type 16
        t(8, "Cheats", "Trucos", "Truques");
        t(9, "Back", "Volver", "Voltar");
        t(10, "Enter a cheat code:", "Escribe un truco:", "Digite um truque:");
        // The Spanish text starts with an inverted exclamation mark. When the fonts have no glyph
        // for it, fold() drops it rather than swapping in another character.
        t(11, "Wrong code!", "\u00a1C\u00f3digo incorrecto!", "C\u00f3digo incorreto!");
        // Cheats: 0 invi52 infinite energy (toggle), 1 live33 refill health, 2 relo94 refill
        // energy, 3 omni42 invincible (toggle, GameUtils.debugMode), 4 skip88 skip the stage.
        t(12, "The Omnitrix never runs out of energy. Switch it on or off under Cheats in the pause menu.",
                "El Omnitrix nunca se queda sin energ\u00eda. Act\u00edvalo o desact\u00edvalo en Trucos, en el men\u00fa de pausa.",
                "O Omnitrix nunca fica sem energia. Ligue ou desligue em Truques, no menu de pausa.");
        // The Portuguese text uses a capital A with tilde; if either font lacks that glyph, fold()
        // writes "NAO" instead.
        t(13, "Infinite energy: OFF", "Energ\u00eda infinita: NO", "Energia infinita: N\u00c3O");
        t(14, "Infinite energy: ON", "Energ\u00eda infinita: S\u00cd", "Energia infinita: SIM");
        t(15, "Infinite energy", "Energ\u00eda infinita", "Energia infinita");
        t(16, "Refill health", "Recargar salud", "Recarregar vida");
        t(17, "Choose Refill health under Cheats in the pause menu to heal Ben at any time.",
                "Elige Recargar salud en Trucos, en el men\u00fa de pausa, para curar a Ben cuando quieras.",
                "Escolha Recarregar vida em Truques, no menu de pausa, para curar o Ben quando quiser.");
        t(18, "Refill energy", "Recargar energ\u00eda", "Recarregar energia");
        t(19, "Choose Refill energy under Cheats in the pause menu to recharge the Omnitrix at any time.",
                "Elige Recargar energ\u00eda en Trucos, en el men\u00fa de pausa, para recargar el Omnitrix cuando quieras.",
                "Escolha Recarregar energia em Truques, no menu de pausa, para recarregar o Omnitrix quando quiser.");
        t(20, "Skip stage", "Saltar nivel", "Pular fase");
        t(21, "Choose Skip stage under Cheats in the pause menu to jump straight to the end of a stage.",
                "Elige Saltar nivel en Trucos, en el men\u00fa de pausa, para ir directo al final del nivel.",
                "Escolha Pular fase em Truques, no menu de pausa, para ir direto ao fim da fase.");
        t(22, "Nothing can hurt Ben. Switch it on or off under Cheats in the pause menu.",
                "Nada puede da\u00f1ar a Ben. Act\u00edvalo o desact\u00edvalo en Trucos, en el men\u00fa de pausa.",
                "Nada pode ferir o Ben. Ligue ou desligue em Truques, no menu de pausa.");
        t(23, "Invincible: OFF", "Invencible: NO", "Invenc\u00edvel: N\u00c3O");
        t(24, "Invincible: ON", "Invencible: S\u00cd", "Invenc\u00edvel: SIM");
        t(25, "Invincibility", "Invencibilidad", "Invencibilidade");
        t(26, "Boss defeated!", "\u00a1Jefe derrotado!", "Chefe derrotado!");
        t(27, "Extras", "Extras", "Extras");
        // Real newlines here break lines in wrapped text, and a doubled newline leaves a blank
        // line. The backslash-n page marker of the dialog texts further down is not used.
        t(28, "BEN 10\nPower of the Omnitrix\n\n"
                + "Vilgax wants the Omnitrix and has sent his army after Ben Tennyson. "
                + "Fight your way through 14 stages with Gwen and Grandpa Max.\n\n"
                + "Win the Omnitrix challenges to unlock Four Arms, Heatblast and Cannonbolt.\n\n"
                + "Every boss you beat gives a secret code for that difficulty: see them under Extras > Codes.\n\n"
                + "Type cheat codes under Extras > Cheats, then use them from the pause menu.",
                "BEN 10\nEl poder del Omnitrix\n\n"
                + "Vilgax quiere el Omnitrix y ha enviado a su ej\u00e9rcito tras Ben Tennyson. "
                + "Abre camino en 14 niveles junto a Gwen y el abuelo Max.\n\n"
                + "Gana los desaf\u00edos del Omnitrix para desbloquear a Cuatro Brazos, Fuego y Bala de Ca\u00f1\u00f3n.\n\n"
                + "Cada jefe que vences da un c\u00f3digo secreto para esa dificultad: m\u00edralos en Extras > C\u00f3digos.\n\n"
                + "Escribe los trucos en Extras > Trucos y \u00fasalos desde el men\u00fa de pausa.",
                "BEN 10\nO poder do Omnitrix\n\n"
                + "Vilgax quer o Omnitrix e mandou seu ex\u00e9rcito atr\u00e1s de Ben Tennyson. "
                + "Avance por 14 fases com a Gwen e o vov\u00f4 Max.\n\n"
                + "Ven\u00e7a os desafios do Omnitrix para liberar Quatro Bra\u00e7os, Chama e Bala de Canh\u00e3o.\n\n"
                + "Cada chefe vencido d\u00e1 um c\u00f3digo secreto para aquela dificuldade: veja em Extras > C\u00f3digos.\n\n"
                + "Digite os truques em Extras > Truques e use-os no menu de pausa.");
        t(29, "About", "Acerca de", "Sobre");
        t(30, "This is your secret code! See it again any time under Extras > Codes.",
                "\u00a1Este es tu c\u00f3digo secreto! Puedes verlo en Extras > C\u00f3digos.",
                "Este \u00e9 o seu c\u00f3digo secreto! Veja de novo em Extras > C\u00f3digos.");
        t(31, "Score", "Puntos", "Pontos");
        t(32, "Well done!", "\u00a1Bien hecho!", "Muito bem!");
        t(33, "Continue", "Continuar", "Continuar");                    // pause item; "Continue?" at game over
        t(34, "Credits", "Cr\u00e9ditos", "Cr\u00e9ditos");                       // credits title
        t(35, "Keep saved game", "Conservar partida", "Manter jogo salvo");
        t(36, "Overwrite it", "Sobrescribir", "Sobrescrever");
        t(37, "Diff: ", "Dif: ", "Dif: ");                              // + E/N/H in a slot entry
        t(38, "Easy", "F\u00e1cil", "F\u00e1cil");
        t(39, "Normal", "Normal", "Normal");
        t(40, "Hard", "Dif\u00edcil", "Dif\u00edcil");
        t(41, "Play on Easy", "Jugar en F\u00e1cil", "Jogar no F\u00e1cil");
        t(42, "Play on Normal", "Jugar en Normal", "Jogar no Normal");
        t(43, "Play on Hard", "Jugar en Dif\u00edcil", "Jogar no Dif\u00edcil");
        // 44..67: the save-slot menu keys (drawn as the slot contents, never as text).
        String[][] kinds = { { "New game", "Nueva partida", "Novo jogo" }, { "Continue", "Continuar", "Continuar" },
                { "Boss battles", "Jefes", "Chef\u00f5es" }, { "Challenge", "Desaf\u00edo", "Desafio" } };
        String[] slot = { "slot", "ranura", "espa\u00e7o" };
        String[] empty = { "(empty)", "(vac\u00eda)", "(vazio)" };
        String[] used = { "(in use)", "(en uso)", "(em uso)" };
        // Fills ids 44..67 as 44 + kind*6 + state*3 + slot. For example Continue (k 1), in use (u
        // 1), slot 3 (i 2) gives 44 + 6 + 3 + 2 = 55, "Continue: slot 3 (in use)". All 24 ids are
        // in NODES, so their folded texts must stay distinct in every language.
        for (int k = 0; k < 4; k++) {
            for (int u = 0; u < 2; u++) {
                for (int i = 0; i < 3; i++) {
                    String[] r = new String[3];
                    for (int l = 0; l < 3; l++) {
                        // Each language builds its text from column l of the four word arrays, so
                        // the words follow the language while the slot number stays a digit.
                        r[l] = kinds[k][l] + ": " + slot[l] + " " + (i + 1) + " " + (u == 0 ? empty[l] : used[l]);
                    }
                    // The computed ids fill exactly the gap between t(43) and t(68); if the loop
                    // bounds grew, t() would throw on the first overlap with a hand-written id.
                    t(44 + k * 6 + u * 3 + i, r[0], r[1], r[2]);
                }
            }
        }
        t(68, "Slot", "Ranura", "Espa\u00e7o");
        t(69, "EMPTY", "VAC\u00cdO", "VAZIO");
        t(70, "Name", "Nombre", "Nome");
        t(71, "Enter your name:", "Escribe tu nombre:", "Digite seu nome:");
        t(72, "Quit?", "\u00bfSalir?", "Sair?");
        t(73, "Resume", "Reanudar", "Retomar");
        t(74, "Quit", "Salir", "Sair");
        t(75, "GAME OVER", "FIN DEL JUEGO", "FIM DE JOGO");
        t(76, "You win!", "\u00a1Ganaste!", "Voc\u00ea venceu!");
        // Same text as id 6 in every language; only 77 is in NODES, which is what lets both exist.
        t(77, "Ghostfreak", "Fantasm\u00e1tico", "Fantasm\u00e1tico");             // boss stage 10
        t(78, "Next", "Siguiente", "Pr\u00f3ximo");
        t(79, "Skip", "Saltar", "Pular");
        t(80, "Pause", "Pausa", "Pausa");
        t(81, "Select", "Elegir", "Escolher");
        t(82, "Help", "Ayuda", "Ajuda");
        t(83, "Controls", "Controles", "Controles");
        t(84, "Aliens", "Alien\u00edgenas", "Alien\u00edgenas");
        t(85, "High scores", "R\u00e9cords", "Recordes");
        // Same text as id 5 in every language; 86 is the one in NODES.
        t(86, "Kevin 11", "Kevin 11", "Kevin 11");                       // boss stage 6
        // Each language name is written the same way in all three tables, so its text is the same
        // whichever table is loaded.
        t(87, "English", "English", "English");
        t(88, "Espa\u00f1ol", "Espa\u00f1ol", "Espa\u00f1ol");
        t(89, "Portugu\u00eas", "Portugu\u00eas", "Portugu\u00eas");
        // Ids 90 and 91 are not menu nodes, but write() still needs them set, because every id
        // below COUNT must be filled.
        t(90, "Fran\u00e7ais", "Fran\u00e7ais", "Fran\u00e7ais");
        t(91, "Italiano", "Italiano", "Italiano");
        t(92, "Language", "Idioma", "Idioma");
        t(93, "Lives: ", "Vidas: ", "Vidas: ");                          // + lives in a slot entry
        // Same text as id 33 in all three languages; only 94 is in NODES, so putting 33 there as
        // well would make write() throw.
        t(94, "Continue", "Continuar", "Continuar");
        t(95, "Get ready!", "\u00a1Prep\u00e1rate!", "Prepare-se!");
        t(96, "Bonus", "Bonus", "B\u00f4nus");
        t(97, "Menu", "Men\u00fa", "Menu");
        t(98, "Omnitrix challenge", "Desaf\u00edo Omnitrix", "Desafio Omnitrix");
        t(99, "Time: ", "Tiempo: ", "Tempo: ");                          // + seconds left
        t(100, "Points", "Puntos", "Pontos");
        t(101, "New game", "Nueva partida", "Novo jogo");
        // Node 102 matches id 104 in Spanish and Portuguese. Keeping 104 out of NODES is what lets
        // write() accept both.
        t(102, "No", "No", "N\u00e3o");
        t(103, "On", "S\u00ed", "Sim");
        t(104, "Off", "No", "N\u00e3o");
        t(105, "Ben 10", "Ben 10", "Ben 10");
        t(106, "Stage clear!", "\u00a1Nivel superado!", "Fase conclu\u00edda!");
        t(107, "Health", "Salud", "Vida");
        t(108, "Energy", "Energ\u00eda", "Energia");
        t(109, "Options", "Opciones", "Op\u00e7\u00f5es");
        t(110, "Lives", "Vidas", "Vidas");
        t(111, "Level", "Nivel", "N\u00edvel");
        t(112, "Saving...", "Guardando...", "Salvando...");
        t(113, "Play", "Jugar", "Jogar");
        t(114, "Loading...", "Cargando...", "Carregando...");
        t(115, "Please wait", "Espera", "Aguarde");
        t(116, "Press FIRE (5)", "Pulsa FUEGO (5)", "Aperte FOGO (5)");
        t(117, "Combo!", "\u00a1Combo!", "Combo!");
        t(118, "Hits", "Golpes", "Golpes");
        t(119, "Go!", "\u00a1Ya!", "Vai!");
        t(120, "Ready?", "\u00bfListo?", "Pronto?");
        t(121, "Paused", "En pausa", "Pausado");
        t(122, "Exit", "Salir", "Sair");
        t(123, "Sound", "Sonido", "Som");
        t(124, "Sound: OFF", "Sonido: NO", "Som: N\u00c3O");
        t(125, "Sound: ON", "Sonido: S\u00cd", "Som: SIM");
        t(126, "Hint!", "\u00a1Pista!", "Dica!");
        t(127, "Stage", "Nivel", "Fase");                                // stageLabel: "Stage 1".."Stage 8"
        t(128, "Score: ", "Puntos: ", "Pontos: ");
        t(129, "Record!", "\u00a1R\u00e9cord!", "Recorde!");
        t(130, "Player", "Jugador", "Jogador");
        t(131, "Ben", "Ben", "Ben");                                     // transformation names, 131 + Entity.mode
        t(132, "Four Arms", "Cuatro Brazos", "Quatro Bra\u00e7os");           // also: boss stage 3
        t(133, "Heatblast", "Fuego", "Chama");
        t(134, "Cannonbolt", "Bala de Ca\u00f1\u00f3n", "Bala de Canh\u00e3o");
        t(135, "New alien!", "\u00a1Nuevo alien!", "Novo alien!");
        t(136, "New alien unlocked!", "\u00a1Nuevo alien\u00edgena desbloqueado!", "Novo alien\u00edgena liberado!");
        t(137, "Locked", "Bloqueado", "Bloqueado");
        t(138, "Unlocked!", "\u00a1Desbloqueado!", "Liberado!");
        t(139, "Vibration", "Vibraci\u00f3n", "Vibra\u00e7\u00e3o");                    // GameUtils.vibrationEnabled
        t(140, "Vibration: OFF", "Vibraci\u00f3n: NO", "Vibra\u00e7\u00e3o: N\u00c3O");
        t(141, "Vibration: ON", "Vibraci\u00f3n: S\u00cd", "Vibra\u00e7\u00e3o: SIM");
        // Same text as id 7 in every language; only 142 is a menu node.
        t(142, "Vilgax", "Vilgax", "Vilgax");                            // boss stage 13
        t(143, "Codes", "C\u00f3digos", "C\u00f3digos");
        t(144, "Knights' Castle", "Castillo", "Castelo");                 // challenge from stage 7
        t(145, "Bellwood", "Bellwood", "Bellwood");                       // challenge from stage 0
        t(146, "The Swamp", "El pantano", "O p\u00e2ntano");                   // challenge from stage 4
        t(147, "Challenge", "Desaf\u00edo", "Desafio");
        t(148, "Vilgax's Ship", "Nave de Vilgax", "Nave do Vilgax");      // challenge from stage 11
        t(149, "Yes", "S\u00ed", "Sim");
        t(150, "Try again", "Reintentar", "Tentar de novo");
        t(151, "Well played!", "\u00a1Bien jugado!", "Bem jogado!");
        t(152, "Time's up! Try again.", "\u00a1Se acab\u00f3 el tiempo! Int\u00e9ntalo otra vez.", "O tempo acabou! Tente de novo.");

        // 153 + s: cutscenes of the end events (0 intro, 1-3 story, 4 ending).
        t(153, "<ZSummer vacation: Ben Tennyson is on a road trip with his cousin Gwen and Grandpa Max.\\n"
                + "<AWhoa! This weird watch fell out of the sky and now it's stuck on my wrist!\\n"
                + "<CThat's the Omnitrix, Ben. It can turn you into aliens, but it has to recharge between uses.\\n"
                + "<BAnd the squid-face who lost it wants it back. Look, drones!\\n"
                + "<DFind the boy. Bring me the Omnitrix!\\n"
                + "<AOkay, alien drones. It's hero time!",
                "<ZVacaciones de verano: Ben Tennyson viaja con su prima Gwen y el abuelo Max.\\n"
                + "<A\u00a1Guau! Este reloj raro cay\u00f3 del cielo y ahora no sale de mi mu\u00f1eca.\\n"
                + "<CEs el Omnitrix, Ben. Te convierte en alien\u00edgenas, pero necesita recargarse.\\n"
                + "<BY el cara de calamar que lo perdi\u00f3 lo quiere de vuelta. \u00a1Mira, drones!\\n"
                + "<D\u00a1Encontrad al chico! \u00a1Traedme el Omnitrix!\\n"
                + "<ABueno, drones. \u00a1Es hora de ser h\u00e9roe!",
                "<ZF\u00e9rias de ver\u00e3o: Ben Tennyson viaja com a prima Gwen e o vov\u00f4 Max.\\n"
                + "<AUau! Este rel\u00f3gio estranho caiu do c\u00e9u e agora n\u00e3o sai do meu pulso!\\n"
                + "<C\u00c9 o Omnitrix, Ben. Ele te transforma em alien\u00edgenas, mas precisa recarregar.\\n"
                + "<BE o cara de lula que o perdeu quer ele de volta. Olha, drones!\\n"
                + "<DEncontrem o garoto! Tragam-me o Omnitrix!\\n"
                + "<ATudo bem, drones. \u00c9 hora do her\u00f3i!");
        // In Java source "\\n" yields the two characters backslash and n, the page break, while
        // "\n" would be a real newline. Each page starts with "<" and a portrait letter; a speaker
        // without a portrait uses Z and names themselves in capitals in the text.
        t(154, "<CThose were no ordinary robots, Ben. Someone here on Earth is helping Vilgax.\\n"
                + "<ZKEVIN: That would be me, Tennyson. That watch of yours is worth a fortune.\\n"
                + "<AKevin 11? Great. Just great.\\n"
                + "<BDon't let him touch you, Ben. He absorbs energy!",
                "<CEsos no eran robots normales, Ben. Alguien en la Tierra ayuda a Vilgax.\\n"
                + "<ZKEVIN: Ese soy yo, Tennyson. Tu reloj vale una fortuna.\\n"
                + "<A\u00bfKevin 11? Genial. Justo lo que faltaba.\\n"
                + "<BQue no te toque, Ben. \u00a1Absorbe energ\u00eda!",
                "<CEsses n\u00e3o eram rob\u00f4s comuns, Ben. Algu\u00e9m aqui na Terra ajuda o Vilgax.\\n"
                + "<ZKEVIN: Sou eu, Tennyson. Esse seu rel\u00f3gio vale uma fortuna.\\n"
                + "<AKevin 11? \u00d3timo. Era s\u00f3 o que faltava.\\n"
                + "<BN\u00e3o deixe ele te tocar, Ben. Ele absorve energia!");
        t(155, "<BThe Forever Knights are hunting alien tech, and the Omnitrix is top of their list.\\n"
                + "<CWorse: Ghostfreak got loose from the Omnitrix. He's hiding in the Knights' old castle.\\n"
                + "<AThen that's where we're going. Ghosts don't scare me... much.",
                "<BLos Caballeros Eternos cazan tecnolog\u00eda alien\u00edgena, y el Omnitrix es lo primero de su lista.\\n"
                + "<CY peor: Fantasm\u00e1tico escap\u00f3 del Omnitrix. Se esconde en el viejo castillo de los Caballeros.\\n"
                + "<AEntonces vamos all\u00ed. Los fantasmas no me asustan... mucho.",
                "<BOs Cavaleiros Eternos ca\u00e7am tecnologia alien\u00edgena, e o Omnitrix \u00e9 o primeiro da lista.\\n"
                + "<CE pior: o Fantasm\u00e1tico escapou do Omnitrix. Ele se esconde no velho castelo dos Cavaleiros.\\n"
                + "<AEnt\u00e3o \u00e9 para l\u00e1 que vamos. Fantasmas n\u00e3o me assustam... muito.");
        t(156, "<CVilgax's ship has landed outside Bellwood. This is it, Ben.\\n"
                + "<DAt last! Hand over the Omnitrix, boy, and I may spare your planet.\\n"
                + "<ANo way, calamari. Gwen, Grandpa, stay back. I've got this!",
                "<CLa nave de Vilgax aterriz\u00f3 a las afueras de Bellwood. Lleg\u00f3 la hora, Ben.\\n"
                + "<D\u00a1Por fin! Entr\u00e9game el Omnitrix, chico, y tal vez perdone a tu planeta.\\n"
                + "<ANi hablar, calamar. Gwen, abuelo, atr\u00e1s. \u00a1Yo me encargo!",
                "<CA nave do Vilgax pousou perto de Bellwood. Chegou a hora, Ben.\\n"
                + "<DFinalmente! Entregue o Omnitrix, garoto, e talvez eu poupe seu planeta.\\n"
                + "<ANem pensar, lul\u00e3o. Gwen, vov\u00f4, fiquem para tr\u00e1s. Deixa comigo!");
        t(157, "<ZVilgax's ship crashes into the sea and sinks out of sight...\\n"
                + "<CYou did it, Ben. The Earth is safe... for now.\\n"
                + "<BNot bad, for a doofus.\\n"
                + "<ASaving the world makes me hungry. Who wants chili fries?\\n"
                + "<ZTHE END. Thanks for playing!",
                "<ZLa nave de Vilgax cae al mar y se hunde...\\n"
                + "<CLo lograste, Ben. La Tierra est\u00e1 a salvo... por ahora.\\n"
                + "<BNada mal, para ser un tonto.\\n"
                + "<ASalvar el mundo da hambre. \u00bfQui\u00e9n quiere papas con chile?\\n"
                + "<ZFIN. \u00a1Gracias por jugar!",
                "<ZA nave do Vilgax cai no mar e afunda...\\n"
                + "<CVoc\u00ea conseguiu, Ben. A Terra est\u00e1 salva... por enquanto.\\n"
                + "<BNada mal, para um pateta.\\n"
                + "<ASalvar o mundo d\u00e1 fome. Quem quer batata frita?\\n"
                + "<ZFIM. Obrigado por jogar!");

        // 158 + p: stage messages of the maps (event 1 wave messages, event 3).
        t(158, "<CDrones ahead, Ben!\\n<AGot it! FIRE (5) to punch, keep tapping for a combo.",
                "<C\u00a1Drones delante, Ben!\\n<A\u00a1Entendido! FUEGO (5) para golpear, p\u00falsalo seguido para un combo.",
                "<CDrones \u00e0 frente, Ben!\\n<AEntendi! FOGO (5) para bater, aperte seguido para um combo.");
        // Message p 1, placed by Levels as an event of stage 0 at column 14.
        t(159, "<BTip: tap a direction twice quickly for a special move.",
                "<BConsejo: pulsa dos veces r\u00e1pido una direcci\u00f3n para un golpe especial.",
                "<BDica: aperte duas vezes r\u00e1pido uma dire\u00e7\u00e3o para um golpe especial.");
        // Message p 2, attached by Levels to wave 1 of stage 2 (trigger column 24).
        t(160, "<ARobots now? They hit harder than the drones.\\n<CKeep moving and don't let them surround you.",
                "<A\u00bfAhora robots? Pegan m\u00e1s fuerte que los drones.\\n<CMu\u00e9vete y que no te rodeen.",
                "<ARob\u00f4s agora? Eles batem mais forte que os drones.\\n<CContinue se mexendo e n\u00e3o deixe que te cerquem.");
        t(161, "<BEw, slugs! Watch out, there are lots of them.",
                "<B\u00a1Puaj, babosas! Cuidado, hay muchas.",
                "<BEca, lesmas! Cuidado, s\u00e3o muitas.");
        t(162, "<CThat wall won't move by itself. One of your aliens could break it.",
                "<CEse muro no se mover\u00e1 solo. Alguno de tus alien\u00edgenas podr\u00eda romperlo.",
                "<CEssa parede n\u00e3o vai sair sozinha. Um dos seus alien\u00edgenas pode quebr\u00e1-la.");
        t(163, "<AHold FIRE (5) to transform. The left soft key picks the alien.",
                "<AMant\u00e9n FUEGO (5) para transformarte. La tecla izquierda elige el alien\u00edgena.",
                "<ASegure FOGO (5) para se transformar. A tecla esquerda escolhe o alien\u00edgena.");
        t(164, "<BCareful, Ben! Traps on the ground.",
                "<B\u00a1Cuidado, Ben! Hay trampas en el suelo.",
                "<BCuidado, Ben! Armadilhas no ch\u00e3o.");
        t(165, "<CThose cannons are shooting at us! Take them out!",
                "<C\u00a1Esos ca\u00f1ones nos disparan! \u00a1Destr\u00fayelos!",
                "<CEsses canh\u00f5es est\u00e3o atirando na gente! Destrua-os!");
        t(166, "<AThe Omnitrix is running low. When the energy bar is empty I turn back into me.",
                "<AAl Omnitrix le queda poca energ\u00eda. Cuando la barra se vac\u00eda vuelvo a ser yo.",
                "<AO Omnitrix est\u00e1 fraco. Quando a barra de energia esvazia eu volto ao normal.");
        t(167, "<DYou cannot hide forever, Ben Tennyson! The Omnitrix will be mine!",
                "<D\u00a1No podr\u00e1s esconderte siempre, Ben Tennyson! \u00a1El Omnitrix ser\u00e1 m\u00edo!",
                "<DVoc\u00ea n\u00e3o pode se esconder para sempre, Ben Tennyson! O Omnitrix ser\u00e1 meu!");
        t(168, "<BThe Forever Knights! What do they want with us?\\n<AThe same as everybody: my watch.",
                "<B\u00a1Los Caballeros Eternos! \u00bfQu\u00e9 quieren de nosotros?\\n<ALo mismo que todos: mi reloj.",
                "<BOs Cavaleiros Eternos! O que eles querem com a gente?\\n<AO mesmo que todo mundo: meu rel\u00f3gio.");
        t(169, "<CSomething big is up ahead. Get ready, Ben!",
                "<CAlgo grande nos espera. \u00a1Prep\u00e1rate, Ben!",
                "<CTem algo grande l\u00e1 na frente. Prepare-se, Ben!");
        t(170, "<AHeatblast can burn right through that!",
                "<A\u00a1Fuego puede quemar eso sin problemas!",
                "<AO Chama consegue queimar isso!");
        t(171, "<BCannonbolt could roll right through those barriers.",
                "<BBala de Ca\u00f1\u00f3n podr\u00eda atravesar esas barreras rodando.",
                "<BO Bala de Canh\u00e3o poderia rolar atrav\u00e9s dessas barreiras.");
        t(172, "<AFour Arms, smash time!",
                "<A\u00a1Cuatro Brazos, a aplastar!",
                "<AQuatro Bra\u00e7os, hora de esmagar!");
        t(173, "<CWe're almost through. Keep going right!",
                "<CYa casi salimos. \u00a1Sigue hacia la derecha!",
                "<CEstamos quase l\u00e1. Continue para a direita!");
        t(174, "<BYou look hurt, Ben. Be careful!",
                "<BPareces herido, Ben. \u00a1Ten cuidado!",
                "<BVoc\u00ea parece ferido, Ben. Cuidado!");
        // Message p 17, attached by Levels to wave 1 of stage 0 (trigger column 20).
        t(175, "<ZThe way on opens once every enemy here is beaten.",
                "<ZEl camino se abrir\u00e1 cuando venzas a todos los enemigos.",
                "<ZO caminho se abre quando todos os inimigos forem vencidos.");
        t(176, "<DFoolish child. My drones will crush you!",
                "<DNi\u00f1o insensato. \u00a1Mis drones te aplastar\u00e1n!",
                "<DCrian\u00e7a tola. Meus drones v\u00e3o te esmagar!");
        t(177, "<AThat's the last of them. Let's keep moving!",
                "<AEran los \u00faltimos. \u00a1Sigamos!",
                "<AEsses foram os \u00faltimos. Vamos em frente!");
        t(178, "<BGhostfreak is close, I can feel it. Stay out of the shadows, Ben!",
                "<BFantasm\u00e1tico est\u00e1 cerca, lo presiento. \u00a1Al\u00e9jate de las sombras, Ben!",
                "<BO Fantasm\u00e1tico est\u00e1 perto, eu sinto. Fique longe das sombras, Ben!");
        t(179, "<ZKEVIN: Hey, Tennyson! Let's see what that watch can really do!",
                "<ZKEVIN: \u00a1Eh, Tennyson! \u00a1A ver qu\u00e9 sabe hacer ese reloj!",
                "<ZKEVIN: Ei, Tennyson! Vamos ver o que esse rel\u00f3gio sabe fazer!");
        t(180, "<AThe Omnitrix is glowing. A new alien is ready!",
                "<AEl Omnitrix brilla. \u00a1Hay un nuevo alien\u00edgena listo!",
                "<AO Omnitrix est\u00e1 brilhando. Um novo alien\u00edgena est\u00e1 pronto!");
        t(181, "<AThat cannon won't shoot anymore!",
                "<A\u00a1Ese ca\u00f1\u00f3n ya no disparar\u00e1 m\u00e1s!",
                "<AEsse canh\u00e3o n\u00e3o atira mais!");
        t(182, "<DNo! This cannot be! The Omnitrix was meant to be MINE!\\n<ASorry, Vilgax. It's kind of stuck to me.",
                "<D\u00a1No! \u00a1No puede ser! \u00a1El Omnitrix ten\u00eda que ser M\u00cdO!\\n<ALo siento, Vilgax. Es que no se me sale.",
                "<DN\u00e3o! N\u00e3o pode ser! O Omnitrix deveria ser MEU!\\n<AFoi mal, Vilgax. Ele meio que grudou em mim.");
        t(183, "Stage complete!", "\u00a1Nivel completado!", "Fase completa!");
        // Uses real newlines only, one instruction per wrapped line, with no page markers.
        t(184, "2/4/6/8 or arrows: move.\n"
                + "FIRE (5): attack. Keep tapping for a combo.\n"
                + "Tap a direction twice: special move.\n"
                + "Hold FIRE (5): transform with the Omnitrix; hold it again to turn back.\n"
                + "Left soft key: choose the alien.\n"
                + "Right soft key: pause.",
                "2/4/6/8 o flechas: moverse.\n"
                + "FUEGO (5): atacar. P\u00falsalo seguido para un combo.\n"
                + "Dos veces una direcci\u00f3n: golpe especial.\n"
                + "Mantener FUEGO (5): transformarse con el Omnitrix; mantenlo otra vez para volver.\n"
                + "Tecla izquierda: elegir el alien\u00edgena.\n"
                + "Tecla derecha: pausa.",
                "2/4/6/8 ou setas: mover.\n"
                + "FOGO (5): atacar. Aperte seguido para um combo.\n"
                + "Duas vezes uma dire\u00e7\u00e3o: golpe especial.\n"
                + "Segurar FOGO (5): transformar com o Omnitrix; segure de novo para voltar.\n"
                + "Tecla esquerda: escolher o alien\u00edgena.\n"
                + "Tecla direita: pausa.");
        t(185, "Win the Omnitrix challenge after some stages to unlock a new alien.\n\n"
                + "FOUR ARMS: huge strength.\nHEATBLAST: fire attacks.\nCANNONBOLT: rolls through anything.\n\n"
                + "Some walls and traps only break under the right alien.\n\n"
                + "Aliens use Omnitrix energy, and special moves use more. When it runs out you are Ben again; "
                + "as Ben it recharges. New moves unlock as you get further.",
                "Gana el desaf\u00edo del Omnitrix tras algunos niveles para desbloquear un nuevo alien\u00edgena.\n\n"
                + "CUATRO BRAZOS: fuerza enorme.\nFUEGO: ataques de fuego.\nBALA DE CA\u00d1\u00d3N: rueda y lo atraviesa todo.\n\n"
                + "Algunos muros y trampas solo se rompen con el alien\u00edgena adecuado.\n\n"
                + "Los alien\u00edgenas gastan energ\u00eda del Omnitrix, y los golpes especiales m\u00e1s. Si se acaba vuelves a ser Ben; "
                + "como Ben se recarga. Con el avance se desbloquean nuevos golpes.",
                "Ven\u00e7a o desafio do Omnitrix depois de algumas fases para liberar um novo alien\u00edgena.\n\n"
                + "QUATRO BRA\u00c7OS: for\u00e7a enorme.\nCHAMA: ataques de fogo.\nBALA DE CANH\u00c3O: rola atrav\u00e9s de tudo.\n\n"
                + "Algumas paredes e armadilhas s\u00f3 quebram com o alien\u00edgena certo.\n\n"
                + "Os alien\u00edgenas gastam energia do Omnitrix, e os golpes especiais mais ainda. Quando acaba voc\u00ea volta a ser Ben; "
                + "como Ben ela recarrega. Novos golpes s\u00e3o liberados conforme voc\u00ea avan\u00e7a.");
        // Sections are separated by two real newlines. The whole help text is one string, so its
        // ISO-8859-1 byte count must fit the u16 length that write() stores before it.
        t(186, "Vilgax's army is after the Omnitrix. Guide Ben through 14 stages and beat every boss.\n\n"
                + "CONTROLS\n"
                + "2/4/6/8 or arrows: move.\n"
                + "FIRE (5): attack; keep tapping for a combo.\n"
                + "Tap a direction twice: special move.\n"
                + "Hold FIRE (5): transform; hold again to turn back.\n"
                + "Left soft key: choose the alien.\n"
                + "Right soft key: pause menu.\n\n"
                + "ALIENS\n"
                + "Win the Omnitrix challenges to unlock Four Arms, Heatblast and Cannonbolt. "
                + "Aliens drain the energy bar; Ben recharges it.\n\n"
                + "LIVES\n"
                + "When your health runs out you lose a life. With no lives left you may continue from the stage.\n\n"
                + "CODES AND CHEATS\n"
                + "Bosses give secret codes (Extras > Codes). Type cheats under Extras > Cheats and use them from the pause menu.",
                "El ej\u00e9rcito de Vilgax busca el Omnitrix. Gu\u00eda a Ben por 14 niveles y vence a todos los jefes.\n\n"
                + "CONTROLES\n"
                + "2/4/6/8 o flechas: moverse.\n"
                + "FUEGO (5): atacar; p\u00falsalo seguido para un combo.\n"
                + "Dos veces una direcci\u00f3n: golpe especial.\n"
                + "Mantener FUEGO (5): transformarse; otra vez para volver.\n"
                + "Tecla izquierda: elegir el alien\u00edgena.\n"
                + "Tecla derecha: men\u00fa de pausa.\n\n"
                + "ALIEN\u00cdGENAS\n"
                + "Gana los desaf\u00edos del Omnitrix para desbloquear a Cuatro Brazos, Fuego y Bala de Ca\u00f1\u00f3n. "
                + "Los alien\u00edgenas gastan la barra de energ\u00eda; Ben la recarga.\n\n"
                + "VIDAS\n"
                + "Si se acaba tu salud pierdes una vida. Sin vidas puedes continuar desde el nivel.\n\n"
                + "C\u00d3DIGOS Y TRUCOS\n"
                + "Los jefes dan c\u00f3digos secretos (Extras > C\u00f3digos). Escribe trucos en Extras > Trucos y \u00fasalos desde el men\u00fa de pausa.",
                "O ex\u00e9rcito do Vilgax quer o Omnitrix. Guie o Ben por 14 fases e ven\u00e7a todos os chefes.\n\n"
                + "CONTROLES\n"
                + "2/4/6/8 ou setas: mover.\n"
                + "FOGO (5): atacar; aperte seguido para um combo.\n"
                + "Duas vezes uma dire\u00e7\u00e3o: golpe especial.\n"
                + "Segurar FOGO (5): transformar; de novo para voltar.\n"
                + "Tecla esquerda: escolher o alien\u00edgena.\n"
                + "Tecla direita: menu de pausa.\n\n"
                + "ALIEN\u00cdGENAS\n"
                + "Ven\u00e7a os desafios do Omnitrix para liberar Quatro Bra\u00e7os, Chama e Bala de Canh\u00e3o. "
                + "Os alien\u00edgenas gastam a barra de energia; o Ben a recarrega.\n\n"
                + "VIDAS\n"
                + "Quando a vida acaba voc\u00ea perde uma vida. Sem vidas, voc\u00ea pode continuar a partir da fase.\n\n"
                + "C\u00d3DIGOS E TRUQUES\n"
                + "Os chefes d\u00e3o c\u00f3digos secretos (Extras > C\u00f3digos). Digite truques em Extras > Truques e use-os no menu de pausa.");
    }

    /**
     * Lets Texts run on its own. With no argument it writes to src/main/resources, relative to the
     * working directory.
     */
    public static void main(String[] a) throws Exception {
        write(new java.io.File(a.length > 0 ? a[0] : "src/main/resources"));
    }

    /**
     * Writes, for each of the three languages, the folded string table and an empty secondary
     * table, and then the sounds. It reads FON0.fnt and FON1.fnt from resDir first, so those files
     * must already be in place (ResGen calls Images.write before this); otherwise every accented
     * letter is folded.
     */
    public static void write(java.io.File resDir) throws Exception {
        // Creates resDir when it is absent. A freshly created folder holds no font files, so
        // fontGlyphs then reports no glyph above 126.
        resDir.mkdirs();
        // Every id is checked before anything is written, so a gap in the table stops the run
        // without leaving a partial set of FLANG files.
        for (int id = 0; id < COUNT; id++) {
            if (S[id] == null) throw new IllegalStateException("string " + id + " missing");
        }
        // Computed once and shared by all three languages, so a letter is either kept in every
        // table or folded in every table.
        boolean[] glyphs = fontGlyphs(resDir);
        for (int lang = 0; lang < 3; lang++) {
            // Folded copies for this language. Both the menu-node check and the bytes written use
            // the folded text, since that is the text the game will compare.
            String[] out = new String[COUNT];
            for (int id = 0; id < COUNT; id++) {
                out[id] = fold(S[id][lang], glyphs);
            }
            // Keyed by text, like the game's menu. Hashtable.put returns the id already stored
            // under an equal text, which signals that two nodes would share one key.
            java.util.Hashtable<String, Integer> seen = new java.util.Hashtable<String, Integer>();
            for (int i = 0; i < NODES.length; i++) {
                Integer old = seen.put(out[NODES[i]], Integer.valueOf(NODES[i]));
                if (old != null) throw new IllegalStateException("language " + lang + ": menu nodes " + old + " and " + NODES[i] + " share \"" + out[NODES[i]] + "\"");
            }
            java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(f);
            // The u16 count, then one record per id: a u16 byte length followed by the bytes.
            // DataOutputStream writes both lengths big-endian.
            d.writeShort(COUNT);
            for (int id = 0; id < COUNT; id++) {
                // ISO-8859-1 gives one byte per character, so the byte length equals the character
                // count. A character outside that charset would be encoded as a replacement byte.
                byte[] b = out[id].getBytes("ISO-8859-1");
                // Decoding the bytes back and comparing catches any such replacement before it
                // reaches the file as a wrong letter.
                if (!new String(b, "ISO-8859-1").equals(out[id])) throw new IllegalStateException("string " + id + " is not ISO-8859-1");
                // writeShort keeps only the low 16 bits, so each string is limited to 65535 bytes.
                d.writeShort(b.length);
                d.write(b);
            }
            save(new java.io.File(resDir, "FLANG_" + lang + "f"), f.toByteArray());
            // Two zero bytes, a u16 count of 0, because every string lives in the f file.
            save(new java.io.File(resDir, "FLANG_" + lang + "s"), new byte[] { 0, 0 });
        }
        // Sounds come last, after all three string tables have been written.
        writeSounds(resDir);
    }

    // Characters above 126 that both text fonts (FON0, FON1) of resDir have a glyph for.
    private static boolean[] fontGlyphs(java.io.File resDir) throws Exception {
        // Starts with every entry true and is ANDed with each font in turn, so a character counts
        // only if both fonts can draw it.
        boolean[] ok = new boolean[256];
        for (int c = 0; c < 256; c++) ok[c] = true;
        for (int i = 0; i < 2; i++) {
            // Stays all false when the font file is missing, and after the AND that clears every
            // entry.
            boolean[] has = new boolean[256];
            java.io.File fnt = new java.io.File(resDir, "FON" + i + ".fnt");
            if (fnt.exists()) {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(fnt));
                // The first byte is the number of glyph records, so a font lists at most 255. Each
                // record is five unsigned bytes; only the first (the character code) and the
                // fourth (the width) are used here.
                int n = in.readUnsignedByte();
                for (int g = 0; g < n; g++) {
                    int c = in.readUnsignedByte();
                    // The bytes that are not needed must still be read, so that the next record
                    // starts at the right offset. A file shorter than n records ends the run with
                    // an EOFException.
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    int w = in.readUnsignedByte();
                    in.readUnsignedByte();
                    // A record with width 0 is treated as having no glyph.
                    if (w > 0) has[c] = true;
                }
                in.close();
            }
            // Intersects this font's set into the result; a character missing from either font is
            // cleared.
            for (int c = 0; c < 256; c++) ok[c] &= has[c];
        }
        return ok;
    }

    /**
     * The letter at index k maps to the character of PLAIN at the same index, so both strings must
     * keep the same length and order: 25 capitals, 25 small letters and the two Spanish opening
     * marks.
     */
    private static final String ACCENTED = "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00a1\u00bf";
    /**
     * The two trailing spaces belong to the inverted exclamation and question marks; fold() takes
     * a space result as "drop this character".
     */
    private static final String PLAIN    = "AAAAACEEEEIIIINOOOOOUUUUYaaaaaceeeeiiiinooooouuuuy  ";

    // Replaces each letter the fonts cannot draw by its plain ASCII letter (\u00a1 and \u00bf are dropped).
    private static String fold(String s, boolean[] glyphs) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 126 && c != '\n' && !(c < 255 && glyphs[c])) {
                int k = ACCENTED.indexOf(c);
                // Any other non-ASCII character, such as a curly quote, stops write() here instead
                // of reaching the file.
                if (k < 0) throw new IllegalStateException("no fallback for " + (int) c);
                c = PLAIN.charAt(k);
                // A space result marks a character to drop, so nothing is appended for it.
                if (c == ' ') continue;
            }
            b.append(c);
        }
        return b.toString();
    }

    private static void save(java.io.File file, byte[] data) throws Exception {
        // FileOutputStream creates or truncates the file, so a rerun replaces earlier output.
        java.io.FileOutputStream o = new java.io.FileOutputStream(file);
        o.write(data);
        o.close();
    }

    // ---- Sounds: tiny Standard MIDI Files (format 0, one track, 96 ticks a quarter). ----
    // A tune is: program, tempo (beats a minute), melody and bass as {note, sixteenths}
    // pairs (note 0 = rest); the bass plays on channel 1 under the melody on channel 0.
    private static final String[] SOUND_NAMES = { "LOGO", "MENU", "ING1", "ING2", "ING3", "ING4", "WINL", "TRNS", "LOSE" };
    /**
     * Entry i is saved as SOUND_NAMES[i] + ".mid", so the two arrays must stay in the same order,
     * and TUNES needs at least as many entries. Each entry is {program, tempo}, then the melody
     * pairs, then the bass pairs.
     */
    private static final int[][][] TUNES = {
        { { 80, 140 }, { 60, 2, 64, 2, 67, 2, 72, 4, 67, 2, 72, 8, 0, 4 }, { 36, 8, 43, 8, 36, 8 } },       // LOGO
        { { 81, 120 }, { 69, 4, 72, 4, 76, 4, 74, 4, 72, 2, 71, 2, 69, 4, 64, 8,
                         67, 4, 71, 4, 74, 4, 72, 4, 71, 2, 69, 2, 68, 4, 69, 8 },
                       { 45, 8, 45, 8, 40, 8, 40, 8, 43, 8, 43, 8, 40, 8, 45, 8 } },                            // MENU
        { { 30, 150 }, { 64, 2, 64, 2, 67, 2, 64, 2, 69, 4, 67, 4, 64, 2, 62, 2, 60, 4, 62, 8,
                         64, 2, 64, 2, 67, 2, 69, 2, 71, 4, 69, 4, 67, 2, 64, 2, 62, 4, 64, 8 },
                       { 40, 4, 40, 4, 40, 4, 40, 4, 36, 4, 36, 4, 38, 4, 38, 4,
                         40, 4, 40, 4, 43, 4, 43, 4, 45, 4, 43, 4, 38, 4, 40, 4 } },                            // ING1
        { { 29, 140 }, { 62, 4, 65, 2, 67, 2, 69, 4, 72, 4, 70, 2, 69, 2, 67, 4, 65, 8,
                         62, 4, 65, 2, 67, 2, 69, 4, 65, 4, 64, 2, 62, 2, 61, 4, 62, 8 },
                       { 38, 8, 38, 8, 34, 8, 36, 8, 38, 8, 41, 8, 33, 8, 38, 8 } },                            // ING2
        { { 81, 160 }, { 67, 2, 0, 2, 67, 2, 70, 2, 72, 4, 75, 4, 74, 2, 72, 2, 70, 2, 67, 2, 70, 8,
                         67, 2, 0, 2, 67, 2, 70, 2, 72, 4, 70, 4, 67, 2, 65, 2, 63, 2, 65, 2, 67, 8 },
                       { 43, 4, 43, 4, 39, 4, 39, 4, 41, 4, 41, 4, 43, 8,
                         43, 4, 43, 4, 39, 4, 39, 4, 38, 4, 38, 4, 43, 8 } },                                    // ING3
        { { 62, 130 }, { 57, 4, 60, 4, 64, 2, 62, 2, 60, 4, 59, 4, 55, 4, 57, 8,
                         60, 4, 64, 4, 67, 2, 65, 2, 64, 4, 62, 4, 59, 4, 57, 8 },
                       { 33, 8, 33, 8, 31, 8, 33, 8, 36, 8, 36, 8, 31, 8, 33, 8 } },                            // ING4
        { { 56, 132 }, { 67, 2, 67, 2, 67, 2, 72, 6, 67, 2, 72, 2, 76, 8, 79, 12, 0, 4 },
                       { 48, 8, 43, 8, 48, 8, 36, 16 } },                                                        // WINL
        { { 98, 200 }, { 48, 1, 52, 1, 55, 1, 60, 1, 64, 1, 67, 1, 72, 1, 76, 1, 79, 1, 84, 1, 88, 6, 0, 2 },
                       { 36, 8, 48, 10 } },                                                                      // TRNS
        { { 19, 120 }, { 67, 4, 66, 4, 65, 4, 64, 8, 63, 4, 62, 4, 61, 4, 60, 12 },
                       { 43, 16, 36, 28 } },                                                                     // LOSE
    };

    private static void writeSounds(java.io.File resDir) throws Exception {
        // One file per name, each built by midi() from the tune at the same index.
        for (int i = 0; i < SOUND_NAMES.length; i++) {
            save(new java.io.File(resDir, SOUND_NAMES[i] + ".mid"), midi(TUNES[i]));
        }
    }

    /**
     * Turns every note of the two voices into an on event and an off event, sorts the events by
     * tick, and writes them as delta-timed track events after the tempo and program-change setup.
     * The result is wrapped in MThd and MTrk chunks.
     */
    private static byte[] midi(int[][] tune) throws Exception {
        // Events as {tick, status, data1, data2}, merged from the two voices.
        java.util.Vector<int[]> ev = new java.util.Vector<int[]>();
        // Voice 1 is the melody on channel 0 and voice 2 the bass on channel 1; tune[0] holds the
        // program and tempo, not notes.
        for (int v = 1; v <= 2; v++) {
            int[] notes = tune[v];
            // Each voice restarts at tick 0, so melody and bass run side by side and are merged
            // only by the sort.
            int tick = 0;
            for (int n = 0; n < notes.length; n += 2) {
                // At 96 ticks a quarter a sixteenth is 24 ticks, so a pair such as {72, 4} lasts
                // 96 ticks.
                int len = notes[n + 1] * 24;
                // Note 0 is a rest: it adds no events and only advances the tick.
                if (notes[n] > 0) {
                    // Note-on at velocity 100 for the melody and 80 for the bass, on the voice's
                    // own channel.
                    ev.addElement(new int[] { tick, 0x90 | (v - 1), notes[n], v == 1 ? 100 : 80 });
                    // Released 4 ticks before the note's slot ends, which leaves a short gap
                    // between notes. For example {60, 2} at tick 0 sounds from 0 to 44, and the
                    // next note starts at 48.
                    ev.addElement(new int[] { tick + len - 4, 0x80 | (v - 1), notes[n], 0 });
                }
                // Advances by the full length, gaps and rests included, so the next note starts
                // exactly one slot later.
                tick += len;
            }
        }
        // Sort by tick (note-offs before note-ons at the same tick).
        for (int i = 1; i < ev.size(); i++) {
            // Insertion sort over the merged events. Each new event moves left only past events
            // that should follow it, and the inner loop stops at the first pair already in order.
            for (int j = i; j > 0; j--) {
                int[] p = ev.elementAt(j - 1), q = ev.elementAt(j);
                // Swaps only for a strictly later tick, or for a note-on ahead of a note-off at
                // the same tick, so a note ending at a tick is released before one starting there.
                // Other equal-tick events keep their insertion order, melody before bass.
                if (p[0] > q[0] || (p[0] == q[0] && (p[1] & 0xF0) == 0x90 && (q[1] & 0xF0) == 0x80)) {
                    ev.setElementAt(q, j - 1);
                    ev.setElementAt(p, j);
                } else {
                    break;
                }
            }
        }
        java.io.ByteArrayOutputStream trk = new java.io.ByteArrayOutputStream();
        // Microseconds per quarter note. For LOGO, 60000000 / 140 = 428571, stored as three
        // big-endian bytes in the FF 51 tempo meta event that opens the track.
        int mpq = 60000000 / tune[0][1];
        trk.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq });
        // Both program changes sit at delta 0: channel 0 gets the tune's own program, and channel
        // 1 always gets 33.
        trk.write(new byte[] { 0, (byte) 0xC0, (byte) tune[0][0], 0, (byte) 0xC1, 33 });   // melody voice, bass
        // Tick of the previously written event; each event stores only the difference from it.
        int last = 0;
        for (int i = 0; i < ev.size(); i++) {
            int[] e = ev.elementAt(i);
            // The sort keeps this delta non-negative. The status byte is repeated on every event
            // instead of relying on running status.
            vlq(trk, e[0] - last);
            last = e[0];
            // ByteArrayOutputStream.write keeps only the low 8 bits of each value.
            trk.write(e[1]);
            trk.write(e[2]);
            trk.write(e[3]);
        }
        // End-of-track meta event at delta 0; it must close the track.
        trk.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        byte[] body = trk.toByteArray();
        java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(f);
        // Header chunk: length 6, format 0, one track, and a division of 96 ticks a quarter, which
        // matches the 24 ticks a sixteenth used above.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The track length counts only the event bytes, not the 8-byte MTrk header.
        d.writeInt(body.length);
        d.write(body);
        return f.toByteArray();
    }

    private static void vlq(java.io.ByteArrayOutputStream o, int v) {
        // Writes v as a MIDI variable-length quantity: 7 bits a byte, most significant group
        // first, and bit 7 set on every byte except the last. buf collects the groups in reverse,
        // with the lowest group in the top byte and no flag on it.
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) {
            // Each higher group goes in below the earlier ones with 0x80 set. For 200 (1*128 +
            // 72), buf becomes 0x4881; an int has room for the four groups that the 28-bit MIDI
            // limit allows.
            buf = (buf << 8) | 0x80 | (v & 0x7F);
        }
        while (true) {
            // Bytes are written from the low end, highest group first, until a byte without the
            // flag. So 200 gives 0x81 then 0x48, and 0 gives a single 0x00.
            o.write(buf & 0xFF);
            if ((buf & 0x80) != 0) buf >>= 8;
            else break;
        }
    }
}
